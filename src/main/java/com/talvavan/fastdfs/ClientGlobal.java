/*
 * Loads the client settings from the injected FastDFSConfig into static fields once Spring has set
 * its properties, and opens sockets with them. The other classes read these statics for charset
 * conversion, tracker addresses and timeouts, so afterPropertiesSet must have run before any
 * connection or string packing.
 */
package com.talvavan.fastdfs;

import com.talvavan.fastdfs.config.FastDFSConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * fastdfs 全局配置, 取自 FastDFSConfig
 */
@Service("clientGlobal")
public class ClientGlobal implements InitializingBean {
	// 毫秒
	public static int g_connect_timeout;
	/**
	 * Read timeout in milliseconds for every socket from getSocket; a configured value of 0 gives
	 * 0 here, which Java sockets treat as waiting forever.
	 */
	public static int g_network_timeout;
	public static String g_charset;
	public static InetSocketAddress[] g_tracker_servers;

	@Autowired
	private FastDFSConfig fastDFSConfig;

	@Override
	public void afterPropertiesSet() {
		// 配置中的超时单位为秒
		g_connect_timeout = Integer.parseInt(fastDFSConfig.getConnect_timeout()) * 1000;
		g_network_timeout = Integer.parseInt(fastDFSConfig.getNetwork_timeout()) * 1000;
		g_charset = fastDFSConfig.getCharset();
		// The list is comma-separated host:port entries, for example "a:22122, b:22123" gives two
		// addresses after trim. An entry without a colon throws ArrayIndexOutOfBoundsException,
		// and a non-numeric port throws NumberFormatException.
		String[] servers = fastDFSConfig.getTracker_server().split(",");
		InetSocketAddress[] tracker_servers = new InetSocketAddress[servers.length];
		for (int i = 0; i < servers.length; i++) {
			String[] parts = servers[i].trim().split(":");
			tracker_servers[i] = new InetSocketAddress(parts[0], Integer.parseInt(parts[1]));
		}
		// Assigned only after every entry parsed, so an entry that throws leaves the previous
		// array in place.
		g_tracker_servers = tracker_servers;
	}

	public static Socket getSocket(InetSocketAddress addr) throws IOException {
		Socket sock = new Socket();
		sock.setSoTimeout(g_network_timeout);
		// The read timeout is set before connecting, so it already applies to the first reply read
		// on this socket.
		sock.connect(addr, g_connect_timeout);
		return sock;
	}
}
