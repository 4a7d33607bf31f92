/*
 * Holds the FastDFS client settings that Disconf loads from fastdfs-config.properties. Each
 * getter's @DisconfFileItem names a property key and the field that receives its value, and the
 * plain setters let that field be written. Every setting is kept as a raw String, so any number
 * parsing or defaulting happens in whatever reads these getters.
 */
package com.talvavan.fastdfs.config;

import com.baidu.disconf.client.common.annotations.DisconfFile;
import com.baidu.disconf.client.common.annotations.DisconfFileItem;
import com.baidu.disconf.client.common.annotations.DisconfUpdateService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * fastdfs 相关配置
 */
@Service("fastDFSConfig")
@Scope("singleton")
@DisconfFile(filename = "fastdfs-config.properties")
@DisconfUpdateService(classes = { FastDFSConfig.class })
public class FastDFSConfig {

	// Each field is filled from the property key given on its getter, not from a key of the same
	// name when the two differ.
	private String connect_timeout;
	private String network_timeout;
	private String charset;
	private String tracker_http_port;
	private String anti_steal_token;
	private String secret_key;
	private String tracker_server;
	private String imageScale;
	private String thumbnailPath;
	private String nginxPort;

	// Here the key and the field share one name, and connect_timeout is stored as text, so a value
	// like 30 stays the string "30" until parsed.
	@DisconfFileItem(name = "connect_timeout", associateField = "connect_timeout")
	public String getConnect_timeout() {
		return connect_timeout;
	}

	public void setConnect_timeout(String connect_timeout) {
		this.connect_timeout = connect_timeout;
	}

	@DisconfFileItem(name = "network_timeout", associateField = "network_timeout")
	public String getNetwork_timeout() {
		return network_timeout;
	}

	public void setNetwork_timeout(String network_timeout) {
		this.network_timeout = network_timeout;
	}

	@DisconfFileItem(name = "charset", associateField = "charset")
	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	// Keys under the http. prefix drop it in the field name: the property http.tracker_http_port
	// fills tracker_http_port, and the next two keys follow the same rule.
	@DisconfFileItem(name = "http.tracker_http_port", associateField = "tracker_http_port")
	public String getTracker_http_port() {
		return tracker_http_port;
	}

	public void setTracker_http_port(String tracker_http_port) {
		this.tracker_http_port = tracker_http_port;
	}

	@DisconfFileItem(name = "http.anti_steal_token", associateField = "anti_steal_token")
	public String getAnti_steal_token() {
		return anti_steal_token;
	}

	public void setAnti_steal_token(String anti_steal_token) {
		this.anti_steal_token = anti_steal_token;
	}

	@DisconfFileItem(name = "http.secret_key", associateField = "secret_key")
	public String getSecret_key() {
		return secret_key;
	}

	public void setSecret_key(String secret_key) {
		this.secret_key = secret_key;
	}

	@DisconfFileItem(name = "tracker_server", associateField = "tracker_server")
	public String getTracker_server() {
		return tracker_server;
	}

	public void setTracker_server(String tracker_server) {
		this.tracker_server = tracker_server;
	}

	// Dotted keys map to camel-case fields, so image.scale fills imageScale, as thumbnail.path and
	// nginx.port do below.
	@DisconfFileItem(name = "image.scale", associateField = "imageScale")
	public String getImageScale() {
		return imageScale;
	}

	public void setImageScale(String imageScale) {
		this.imageScale = imageScale;
	}

	@DisconfFileItem(name = "thumbnail.path", associateField = "thumbnailPath")
	public String getThumbnailPath() {
		return thumbnailPath;
	}
	
	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}
	
	@DisconfFileItem(name = "nginx.port", associateField = "nginxPort")
	public String getNginxPort() {
		return nginxPort;
	}
	
	public void setNginxPort(String nginxPort) {
		this.nginxPort = nginxPort;
	}

}
