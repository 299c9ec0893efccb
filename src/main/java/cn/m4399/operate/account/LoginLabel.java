package cn.m4399.operate.account;

import cn.m4399.operate.JsonModel;

/**
 * The labels of the login window, as the platform gives them.
 */
class LoginLabel extends JsonModel {
}
