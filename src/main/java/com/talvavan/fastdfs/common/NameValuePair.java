package com.talvavan.fastdfs.common;

/**
 * 文件的 meta 名称和值
 */
public class NameValuePair {
	protected String name;
	protected String value;

	public NameValuePair(String name, String value) {
		// Either may be null; pack_metadata would then write the text "null".
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
