/*
 * Runs FastDFSTemplate from the Spring XML context, which try-with-resources closes at the end.
 * The file path must be given as the first argument, or args[0] throws
 * ArrayIndexOutOfBoundsException.
 */
package com.talvavan.fastdfs;

import com.talvavan.fastdfs.common.NameValuePair;

import java.util.Collections;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 示例: 上传命令行给出的文件, 下载, 打印文件编号, meta 和文件信息, 再删除
 */
public class FastDFSExample {
	public static void main(String[] args) {
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")) {
			FastDFSTemplate template = context.getBean("fastDFSTemplate", FastDFSTemplate.class);
			// The one metadata entry given here is what the loop below prints back.
			String fileId = template.uploadFile(args[0], Collections.singletonMap("author", "example"));
			System.out.println("file id: " + fileId);
			System.out.println("downloaded bytes: " + template.downloadByByte(fileId).length);
			for (NameValuePair pair : template.getFileMetaInfo(fileId)) {
				System.out.println("meta: " + pair.getName() + " = " + pair.getValue());
			}
			System.out.println("file info: " + template.queryFileInfo(fileId));
			// In the tests, a delete that succeeded returns 0 and a repeated delete returns a
			// non-zero code.
			System.out.println("delete: " + template.deleteFile(fileId));
		}
	}
}
