package com.sydelix.account.model;

/**
 * 在服务器对登录请求的响应。
 * 
 * 
 */
public class OnlineUserResponse implements BaseType {

}
