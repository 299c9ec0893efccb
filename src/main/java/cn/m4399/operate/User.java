package cn.m4399.operate;

/**
 * The user that the game is told of; an empty one after a logout.
 */
public class User {
    public final String uid;
    public final String name;
    public final String nick;
    public final String state;

    public User() {
        this("", "", "", "");
    }

    public User(String uid, String name, String nick, String state) {
        this.uid = uid;
        this.name = name;
        this.nick = nick;
        this.state = state;
    }
}
