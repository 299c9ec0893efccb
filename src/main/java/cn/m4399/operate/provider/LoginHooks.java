package cn.m4399.operate.provider;

import java.util.Observable;

/**
 * What runs after each finished login: the parts that must follow a login observe it.
 */
public class LoginHooks extends Observable {
    public void onLoginFinished() {
        // Without setChanged, notifyObservers tells no one; observers get a null arg.
        setChanged();
        notifyObservers();
    }
}
