/*
 * Single-constant interface holding one admin operation code.
 */
package com.renribex.interfaces.esb.admin;

public abstract interface IAdminProCode {
	/* 添加物理地址表操作-PAddress__add */
	public static final String ADD_PADDRESS = "PAddress__add";
}
