package com.sydelix.account.model;

/**
 * 所有相应对象的基类，不具体定义任何参数。
 * 
 */
public interface BaseType {
}
