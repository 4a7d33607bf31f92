/*
 * Starts two server processes from stubs/FastDFSStandIn.java, waits until each prints its ready
 * line, then loads the Spring context so that one shared FastDFSTemplate connects to the first.
 * Every test uses that template and the in-memory files those processes keep. The expected values
 * follow from how those servers answer: code 2 for unknown files, the group1 name, and slave names
 * built from the master's name.
 */
package com.talvavan.fastdfs;

import static org.junit.Assert.*;

import com.talvavan.fastdfs.common.NameValuePair;
import com.talvavan.fastdfs.config.FastDFSConfig;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.*;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 每个 FastDFSTemplate 操作一个测试, 对着 stubs/ 的两个替身服务器 (22122, 22123)
 */
public class FastDFSTemplateTest {
	/**
	 * 13 bytes, encoded with the platform default charset, reused as file content in most tests.
	 */
	private static final byte[] DATA = "hello fastdfs".getBytes();
	private static Process[] servers = new Process[2];
	private static ClassPathXmlApplicationContext context;
	private static FastDFSTemplate template;

	@BeforeClass
	public static void start() throws Exception {
		for (int i = 0; i < servers.length; i++) {
			// The script path is relative, so the tests must run from the project root.
			servers[i] = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FastDFSStandIn.java",
					String.valueOf(22122 + i)).redirectErrorStream(true).start();
			// the stand-in prints one line once it listens
			new BufferedReader(new InputStreamReader(servers[i].getInputStream())).readLine();
		}
		// The context is loaded only after both servers listen, since it connects while starting
		// up.
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
		template = context.getBean("fastDFSTemplate", FastDFSTemplate.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
		for (Process server : servers) {
			server.destroy();
		}
	}

	/**
	 * Writes DATA under target/, which must already exist.
	 */
	private static String localFile(String name) throws IOException {
		File file = new File("target", name);
		Files.write(file.toPath(), DATA);
		return file.getPath();
	}

	private static TrackerServer trackerServer() throws Exception {
		// Reflection reaches the template's private tracker connection, which the tests probe and
		// break.
		Field field = FastDFSTemplate.class.getDeclaredField("trackerServer");
		field.setAccessible(true);
		return (TrackerServer) field.get(template);
	}

	@Test
	public void startConnectsWithTheSettings() throws Exception {
		// 30000 ms corresponds to a configured network timeout of 30 seconds, multiplied by 1000
		// in ClientGlobal.
		assertEquals(22122, ClientGlobal.g_tracker_servers[0].getPort());
		assertEquals(30000, ClientGlobal.g_network_timeout);
		assertTrue(ProtoCommon.activeTest(trackerServer().getSocket()));
	}

	@Test
	public void uploadLocalFile() throws Exception {
		String path = localFile("local.txt");
		// The extension is expected to come from the local file name; a path that does not exist
		// gives null, not an exception.
		String id = template.uploadFile(path, null);
		assertTrue(id.endsWith(".txt"));
		assertArrayEquals(DATA, template.downloadByByte(id));
		assertTrue(template.uploadFile(path, "bin", null).endsWith(".bin"));
		assertNull(template.uploadFile(path + ".missing", null));
	}

	@Test
	public void uploadBytesAndStreamThenDownload() throws Exception {
		assertArrayEquals(DATA, template.downloadByByte(template.uploadFile(DATA, "txt", null)));
		// The upload stream yields DATA in two pieces of 5 and 8 bytes.
		InputStream stream = template.downloadFile(template.uploadFile(new SequenceInputStream(
				new ByteArrayInputStream(DATA, 0, 5), new ByteArrayInputStream(DATA, 5, 8)), "txt", null));
		byte[] downloaded = new byte[stream.available()];
		stream.read(downloaded);
		assertArrayEquals(DATA, downloaded);
		// The server answers an unknown name with code 2, so both download forms give null.
		assertNull(template.downloadByByte("group1/M00/00/00/unknown.txt"));
		assertNull(template.downloadFile("group1/M00/00/00/unknown.txt"));
	}

	@Test
	public void uploadSlaveFile() throws Exception {
		String master = template.uploadFile("master".getBytes(), "jpg", null);
		String slave = template.uploadSlaveFile(master, "_150x150", localFile("thumb.jpg"), "jpg", null);
		// The server inserts the prefix before the master's extension: ".../x.jpg" with "_150x150"
		// becomes ".../x_150x150.jpg".
		assertEquals(master.replace(".jpg", "_150x150.jpg"), slave);
		assertArrayEquals(DATA, template.downloadByByte(slave));
	}

	@Test
	public void modifyFile() throws Exception {
		String old = template.uploadFile(DATA, "txt", null);
		String byName = template.modifyFile(old, localFile("new.txt"), "txt", null);
		String byStream = template.modifyFile(byName, new ByteArrayInputStream(DATA), "txt", null);
		String byBytes = template.modifyFile(byStream, DATA, "txt", null);
		// Each modify is expected to yield a new id and remove the file under the id it was given.
		assertNull(template.downloadByByte(old));
		assertNull(template.downloadByByte(byName));
		assertNull(template.downloadByByte(byStream));
		// A failed modify, here from a missing local file, must leave byBytes downloadable.
		assertNull(template.modifyFile(byBytes, "target/missing.txt", "txt", null));
		assertArrayEquals(DATA, template.downloadByByte(byBytes));
		assertNull(template.modifyFile(old, DATA, "txt", null));
	}

	@Test
	public void deleteFile() {
		String id = template.uploadFile(DATA, "txt", null);
		assertEquals(0, template.deleteFile(id));
		assertNull(template.downloadByByte(id));
		// The second delete finds nothing, and the server answers 2.
		assertNotEquals(0, template.deleteFile(id));
	}

	@Test
	public void metadataGivenOnUploadComesBack() {
		Map<String, String> meta = new LinkedHashMap<String, String>();
		meta.put("author", "tester");
		meta.put("width", "100");
		Map<String, String> stored = new LinkedHashMap<String, String>();
		// Both maps keep insertion order, but Map.equals ignores order anyway.
		for (NameValuePair pair : template.getFileMetaInfo(template.uploadFile(DATA, "txt", meta))) {
			stored.put(pair.getName(), pair.getValue());
		}
		assertEquals(meta, stored);
	}

	@Test
	public void queryFileInfo() {
		long now = System.currentTimeMillis();
		FileInfo info = template.queryFileInfo(template.uploadFile(DATA, "txt", null));
		CRC32 crc32 = new CRC32();
		crc32.update(DATA);
		assertEquals(DATA.length, info.getFileSize());
		assertEquals(crc32.getValue(), info.getCrc32());
		// Creation time is stored in whole seconds, so it can trail now by up to a second; the
		// 5000 ms window covers that.
		assertTrue(Math.abs(info.getCreateTimestamp().getTime() - now) < 5000);
	}

	@Test
	public void appendToAppenderFile() throws Exception {
		// "a", then "b" and "c" appended, must read back as "abc".
		String[] parts = template.uploadAppenderFile("a".getBytes(), "txt", null);
		assertEquals(0, template.appendFile(parts[0], parts[1], "b".getBytes()));
		assertEquals(0, template.appendFile(parts[0], parts[1], "c".getBytes()));
		assertArrayEquals("abc".getBytes(), template.downloadByByte(parts[0] + "/" + parts[1]));
	}

	@Test
	public void reloadSwitchesTracker() throws Exception {
		FastDFSConfig config = context.getBean(FastDFSConfig.class);
		String before = template.uploadFile(DATA, "txt", null);
		try {
			config.setTracker_server("127.0.0.1:22123");
			template.reload();
			// Each server process keeps its own files, so an id stored on 22122 is unknown to
			// 22123.
			assertNull(template.downloadByByte(before));
			String after = template.uploadFile(DATA, "txt", null);
			assertArrayEquals(DATA, template.downloadByByte(after));
			// nothing listens on port 1: the old connection stays
			config.setTracker_server("127.0.0.1:1");
			// Reloading with an unreachable tracker is expected to keep the working connection.
			template.reload();
			assertArrayEquals(DATA, template.downloadByByte(after));
		} finally {
			// Restores the first server so later tests find their files there.
			config.setTracker_server("127.0.0.1:22122");
			template.reload();
		}
	}

	@Test
	public void brokenTrackerConnectionReconnects() throws Exception {
		// Closing the socket makes the next upload fail with null. StorageClient1.send then closes
		// the tracker connection, and the following upload succeeds on a new connection.
		trackerServer().getSocket().close();
		assertNull(template.uploadFile(DATA, "txt", null));
		assertNotNull(template.uploadFile(DATA, "txt", null));
	}
}
