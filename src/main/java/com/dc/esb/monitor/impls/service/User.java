/*
 * Holds a user account whose password is kept only as the MD5 digest of its UTF-8 bytes, written
 * as lowercase hex. The constructor checks its arguments and then hashes through setPwd. The
 * digest can be read only within the package, through getPwd.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class User {
	private static final MyLog log = MyLogHelper
			.getFactory().getLog(User.class);

	private String name;
	private String pwd;
	private String role;
	private Date last;
	private String desc;

	public User(String name, String password) {
		// The name is checked for emptiness as given, but the password is trimmed first, so "  "
		// is refused while " a " is hashed with its spaces.
		if (name == null || "".equals(name) || password == null
				|| "".equals(password.trim())) {
			throw new IllegalArgumentException("无效的用户名或密码");
		}

		setName(name);
		setPwd(password);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPwd(String pwd) {
		try {
			// If the digest cannot be computed, the error is logged and pwd keeps its previous
			// value, which is null for a new user.
			MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			this.pwd = convert(md.digest(pwd.getBytes("utf-8")));
		} catch (NoSuchAlgorithmException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		} catch (UnsupportedEncodingException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		} catch (IOException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}
	}

	public String getName() {
		return name;
	}

	String getPwd() {
		return pwd;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public void setLast(Date last) {
		this.last = last;
	}

	public Date getLast() {
		return last;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	/**
	 * Each byte becomes two hex digits: for example, -1 is raised to 255 and written "ff", and 10
	 * is padded to "0a".
	 */
	String convert(byte[] arrB) throws IOException {
		int iLen = arrB.length;
		// 每个byte用两个字符才能表示，所以字符串的长度是数组长度的两倍
		StringBuffer sb = new StringBuffer(iLen * 2);
		for (int i = 0; i < iLen; i++) {
			int intTmp = arrB[i];
			// 把负数转换为正数
			while (intTmp < 0) {
				intTmp = intTmp + 256;
			}
			// 小于0F的数需要在前面补0
			if (intTmp < 16) {
				sb.append("0");
			}
			sb.append(Integer.toString(intTmp, 16));
		}
		return sb.toString();
	}
}
