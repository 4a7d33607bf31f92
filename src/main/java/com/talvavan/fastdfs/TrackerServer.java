/*
 * Wraps one tracker connection: a socket plus the address it targets. getSocket opens the socket
 * through ClientGlobal only when none is held. close resets it to null, so the next getSocket
 * reconnects to the same address. The stream getters read sock directly and expect it already set.
 */
package com.talvavan.fastdfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 *
 * fastdfs Tracker Server 
 *
 */
public class TrackerServer {
	protected Socket sock;
	protected InetSocketAddress inetSockAddr;

	public TrackerServer(Socket sock, InetSocketAddress inetSockAddr){
		this.sock = sock;
		this.inetSockAddr = inetSockAddr;
	}

	public Socket getSocket() throws IOException{
		if (this.sock == null){
			this.sock = ClientGlobal.getSocket(this.inetSockAddr);
		}
		return this.sock;
	}

	public InetSocketAddress getInetSocketAddress(){
		return this.inetSockAddr;
	}
	
	public OutputStream getOutputStream() throws IOException{
		return this.sock.getOutputStream();
	}
	
	public InputStream getInputStream() throws IOException{
		return this.sock.getInputStream();
	}

	/**
	 * The finally block clears sock even when closing throws, so the object never keeps a
	 * half-closed socket.
	 */
	public void close() throws IOException{
		if (this.sock != null){
			try {
				ProtoCommon.closeSocket(this.sock);
			} finally {
				this.sock = null;
			}
		}
	}

	/**
	 * Closes any held socket when the object is collected.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		this.close();
	}
}
