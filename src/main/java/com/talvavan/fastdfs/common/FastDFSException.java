/*
 * Checked exception for FastDFS client errors, with an optional message.
 */
package com.talvavan.fastdfs.common;

/**
 *
 * fastdfs 异常
 * 
 */
public class FastDFSException extends Exception {
	private static final long serialVersionUID = 5242740751909308917L;

	public FastDFSException() {
		super();
	}

	public FastDFSException(String msg) {
		super(msg);
	}
}
