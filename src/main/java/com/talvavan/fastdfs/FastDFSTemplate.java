package com.talvavan.fastdfs;

import com.baidu.disconf.client.common.annotations.DisconfUpdateService;
import com.baidu.disconf.client.common.update.IDisconfUpdate;
import com.talvavan.fastdfs.common.FastDFSException;
import com.talvavan.fastdfs.common.NameValuePair;
import com.talvavan.fastdfs.config.FastDFSConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

/**
 * fastdfs 操作服务
 */
@Service("fastDFSTemplate")
@Scope("singleton")
@DisconfUpdateService(classes = { FastDFSConfig.class })
public class FastDFSTemplate implements IDisconfUpdate, InitializingBean {

	// 打印日志
	private Log log = LogFactory.getLog(FastDFSTemplate.class);

	// Most public methods catch every exception, log it and return null (deleteFile returns 1), so
	// callers must check the result. appendFile and uploadAppenderFile let exceptions through
	// instead.
	public static final String FILE_EXTNAME_SEPARATOR = ".";

	// tracker 服务器连接
	private TrackerServer trackerServer;

	/**
	 * The store server
	 */
	private StorageServer storageServer;

	/**
	 * 存储客户端, 一般适合获取文件二进制流, 或者上传文件
	 */
	private volatile StorageClient1 storageClient;

	@Autowired
	private ClientGlobal clientGlobal;

	/**
	 * 上传文件-使用本地文件全限定名上传接口
	 * 
	 * @param localFileName
	 *            本地文件全限定名. 例如 d:\test.jpg
	 * @param metaMap
	 *            自定义属性
	 * @return 文件编号
	 */
	public String uploadFile(String localFileName,
			Map<String, String> metaMap){

		try {
			// The extension is the text after the last dot, so "d:\test.jpg" gives "jpg". With no
			// dot, lastIndexOf gives -1, so the whole name, path included, becomes the extension.
			String fileExtName = localFileName.substring(localFileName
					.lastIndexOf(FILE_EXTNAME_SEPARATOR) + 1);
			return uploadFile(localFileName, fileExtName, metaMap);
		} catch (Exception e) {
			log.error("文件上传出错：使用本地文件完全限定名上传接口", e);
			return null;
		}
	}

	/**
	 * 使用本地文件完全限定名上传接口
	 * 
	 * @param localFileName
	 *            本地文件全限定名. 例如 d:\test.jpg
	 * @param fileExtName
	 *            上传后的文件后缀名. 例如 文件 d:\test.jpg 的后缀是 jpg
	 * @param metaMap
	 *            自定义属性
	 * @return 文件编号
	 */
	public String uploadFile(String localFileName, String fileExtName,
			Map<String, String> metaMap){

		try {
			return getStorageClient().upload_file1(localFileName,
					fileExtName, getMetaList(metaMap));
		} catch (Exception e) {
			log.error("文件上传出错：使用本地文件完全限定名上传接口", e);
			return null;
		}
	}
	
	/**
	 * 使用文件的字节数组上传接口
	 * 
	 * @param fileBuff
	 *            字节数组
	 * @param fileExtName
	 *            上传后的文件后缀名. 例如 文件 d:\test.jpg 的后缀是 jpg
	 * @param metaMap
	 *            自定义属性
	 * @return 文件编号
	 */
	public String uploadFile(byte[] fileBuff, String fileExtName,
			Map<String, String> metaMap){

		try {
			return getStorageClient().upload_file1(fileBuff,
					fileExtName, getMetaList(metaMap));
		} catch (Exception e) {
			log.error("文件上传出错：使用文件的字节数组上传接口", e);
			return null;
		}
	}

	/**
	 * 使用文件输入流上传接口
	 * 
	 * @param stream
	 *            文件输入流
	 * @param fileExtName
	 *            上传后的文件后缀名. 例如 文件 d:\test.jpg 的后缀是 jpg
	 * @param metaMap
	 *            自定义属性
	 * @return 文件编号
	 */
	public String uploadFile(InputStream stream, String fileExtName,
			Map<String, String> metaMap){

		try {
			byte[] fileBuff = null;
			// A null stream leaves fileBuff null, and it is passed on to upload_file1 unchanged.
			if (stream != null) {
				fileBuff = StreamUtils.copyToByteArray(stream);
			}

			return getStorageClient().upload_file1(fileBuff,
					fileExtName, getMetaList(metaMap));
		} catch (Exception e) {
			log.error("文件上传出错：使用文件输入流上传接口", e);
			return null;
		}
	}

	/**
	 * 主从文件上传接口
	 * 
	 * @param master_file_id
	 *            主文件编号
	 * @param prefix_name
	 *            从文件前缀名
	 * @param local_filename
	 *            从文件的上传的本地文件路径名
	 * @param file_ext_name
	 *            从文件后缀名
	 * @param metaMap
	 *            自定义属性
	 * 
	 * @return 文件编号
	 */
	public String uploadSlaveFile(String master_file_id, String prefix_name,
			String local_filename, String file_ext_name,
			Map<String, String> metaMap){
		try {
			return getStorageClient().upload_file1(master_file_id, prefix_name,
					local_filename, file_ext_name, getMetaList(metaMap));
		} catch (Exception e) {
			log.error("文件上传出错：主从文件上传接口", e);
			return null;
		}
	}

	/**
	 * 使用文件编号下载文件，并返回 byte[]
	 * 
	 * @param remoteFileId
	 *            文件编号
	 * @return byte[]
	 */
	public byte[] downloadByByte(String remoteFileId) {

		try {
			byte[] fileBuff = getStorageClient().download_file1(remoteFileId);

			// A null download result is returned as null, the same as a failure.
			if (fileBuff != null) {
				return fileBuff;
			}

		} catch (Exception e) {
			log.error("文件下载出错：返回 byte[] ", e);
			return null;
		}
		return null;
	}

	/**
	 * 使用文件编号下载文件，并返回 InputStream
	 * 
	 * @param remoteFileId
	 *            文件编号
	 * @return InputStream
	 */
	public InputStream downloadFile(String remoteFileId) {
		try {
			byte[] fileBuff = getStorageClient().download_file1(remoteFileId);
			if (fileBuff == null) {
				return null;
			}

			return new ByteArrayInputStream(fileBuff);
		} catch (Exception e) {
			log.error("文件下载出错：返回 InputStream ", e);
			return null;
		}
	}

	/**
	 * 修改文件，使用本地文件修改信的文件
	 * 
	 * @param oldFileId
	 *            老文件编号
	 * @param localFileName
	 *            新文件的全限定名
	 * @param fileExtName
	 *            新文件的后缀
	 * @param metaMap
	 *            自定义属性
	 * @return 新文件编号
	 */
	public String modifyFile(String oldFileId, String localFileName,
			String fileExtName, Map<String, String> metaMap){

		return replaceFile(oldFileId, uploadFile(localFileName, fileExtName, metaMap));
	}
	
	/**
	 * 修改文件，使用文件输入流修改的文件
	 * 
	 * @param oldFileId
	 *            老文件编号
	 * @param stream
	 *            文件输入流
	 * @param fileExtName
	 *            新文件的后缀
	 * @param metaMap
	 *            自定义属性
	 * @return 新文件编号
	 */
	public String modifyFile(String oldFileId, InputStream stream,
			String fileExtName, Map<String, String> metaMap){

		return replaceFile(oldFileId, uploadFile(stream, fileExtName, metaMap));
	}
	
	
	/**
	 * 修改文件，使用文件的字节数组修改的文件
	 * 
	 * @param oldFileId
	 *            老文件编号
	 * @param fileBuff
	 *            新文件的字节数组
	 * @param fileExtName
	 *            上传后的文件后缀名. 例如 文件 d:\test.jpg 的后缀是 jpg
	 * @param metaMap
	 *            自定义属性
	 * @return 新文件编号
	 */
	public String modifyFile(String oldFileId, byte[] fileBuff,
			String fileExtName, Map<String, String> metaMap){

		return replaceFile(oldFileId, uploadFile(fileBuff, fileExtName, metaMap));
	}

	/**
	 * 修改文件的后半步: 新文件上传成功后删除老文件
	 * 
	 * @return 新文件编号; 上传失败, 或老文件删除失败 (此时新文件也被删除) 时为 null
	 */
	private String replaceFile(String oldFileId, String newFileId) {
		// The new file is uploaded before the old one is deleted, so a failed upload keeps the old
		// file. A nonzero delete status removes the new file again and returns null.
		if (newFileId != null && deleteFile(oldFileId) != 0) {
			deleteFile(newFileId);
			return null;
		}
		return newFileId;
	}


	/**
	 * 删除文件。存放在 Storage 上的文件真正被删除了，不能恢复
	 * 
	 * @param remoteFileId
	 *            文件编号
	 * @return 0 删除成功，非0 删除失败
	 */
	public int deleteFile(String remoteFileId) {

		try {
			// Any exception maps to 1, so callers that treat only 0 as success, such as
			// modifyFile, see it as a failed delete.
			return getStorageClient().delete_file1(remoteFileId);
		} catch (Exception e) {
			log.error("删除文件出错", e);
			return 1;
		}
	}

	/**
	 * 获取文件针对的 meta 信息
	 * 
	 * @param remoteFileId 文件编号
	 * @return key 为 meta 名称，value 为 meta 值
	 */
	public NameValuePair[] getFileMetaInfo(String remoteFileId) {

		try {
			return getStorageClient().get_metadata1(remoteFileId);
		} catch (Exception e) {
			log.error("获取文件Meta信息出错", e);
			return null;
		}
	}

	/**
	 * 查询文件的信息
	 * 
	 * @param remoteFileId 文件编号
	 * @return FileInfo 文件信息
	 */
	public FileInfo queryFileInfo(String remoteFileId) {

		try {
			return getStorageClient().query_file_info1(remoteFileId);
		} catch (Exception e) {
			log.error("获取文件Meta信息出错", e);
			return null;
		}
	}

	/**
	 * 将 map 中的值转化为 NameValuePair 类 []
	 * 
	 * @param metaMap 存储自定义 tag key,value 的 map
	 * @return NameValuePair 类 []
	 */
	private NameValuePair[] getMetaList(Map<String, String> metaMap) {
		// A null map yields an empty array, never null. Entries follow the map's iteration order.
		if (metaMap == null) {
			metaMap = new HashMap<String, String>();
		}
		NameValuePair[] meta_list = new NameValuePair[metaMap.size()];
		int i = 0;
		for (Iterator<Map.Entry<String, String>> iterator = metaMap.entrySet()
				.iterator(); iterator.hasNext();) {
			Map.Entry<String, String> entry = iterator.next();
			meta_list[i] = new NameValuePair(entry.getKey(), entry.getValue());
			i++;
		}
		return meta_list;
	}

	/**
	 * 获取存储客户端。一般通过该客户端获取文件信息，或者下载文件
	 * 
	 * @return 存储客户端
	 */
	public StorageClient1 getStorageClient() {
		// Double-checked locking, with a volatile field so another thread never sees a half-built
		// client. The client is built from whatever trackerServer holds at the first call, so
		// reload clears it to force a rebuild.
		if (storageClient == null) {
			synchronized (this) {
				if (storageClient == null) {
					storageClient = new StorageClient1(trackerServer,
							storageServer);
				}
			}
		}
		return storageClient;
	}

	@Override
	public void afterPropertiesSet() {
		// Failures are only logged. If getConnection throws, trackerServer keeps its previous
		// value (null on first start). A failed activeTest still keeps the new connection.
		TrackerClient tracker = new TrackerClient();
		try {
			TrackerServer oldTrackerServer = trackerServer;
			trackerServer = tracker.getConnection();
			if (oldTrackerServer != null) {
				oldTrackerServer.close();
			}

			try {
				ProtoCommon.activeTest(trackerServer.getSocket());
			} catch (IOException e) {
				log.error("获取 storageClient 异常", e);
			}
		} catch (IOException e) {
			log.error("初始化 Tracker Server 出错", e);
		}

	}

	@Override
	public void reload() throws Exception {
		// Global settings are reloaded before reconnecting so the new tracker connection follows
		// them. storageClient is cleared last so the next getStorageClient call builds on the new
		// trackerServer.
		clientGlobal.afterPropertiesSet();
		afterPropertiesSet();
		storageClient = null;
	}
	
	/** 在文件尾部追加内容
	 * 
	 * @param group_name
	 *            用于指定文件所在的组。这里必须制定 group 名称。例：group1
	 * @param appender_filename
	 *            文件中检索连接。例如 M00/00/00/rBEYcVfBaj2Acj-hAAAAACJ65Es892.jpg
	 * @param file_buff
	 *            追加内容的字节数组
	 * 
	 * @return 成功 0，
	 *
	 * @throws IOException
	 * @throws FastDFSException
	 */
	public int appendFile(String group_name, String appender_filename,
			byte[] file_buff) throws IOException, FastDFSException {
		// Unlike most methods here, exceptions are not caught.
		return getStorageClient().append_file(group_name,
				appender_filename, file_buff);
	}
	
	/** 上传文件
	 * 
	 * @param file_buff
	 *            需要上传文件的字节数组
	 * @param fileType
	 *            文件类型，不需要传入 .
	 * @param metaList
	 *            文件的 meta 数组
	 * @return 返回上传文件结果
	 */
	public String[] uploadAppenderFile(byte[] file_buff,
			String fileType, NameValuePair[] metaList) throws IOException, FastDFSException {
		return getStorageClient().upload_appender_file(file_buff,
				fileType, metaList);
	}

}
