// Stand-in for a FastDFS tracker and storage server, for this project's tests and example; not FastDFS.
// One process is both: the tracker always names itself (group1, 127.0.0.1, its own port), and the
// storage keeps each file in memory with its metadata, creation time and appender flag.
// Run: java stubs/FastDFSStandIn.java [port]   (default 22122)

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

public class FastDFSStandIn {
	static final String GROUP = "group1";
	static final Map<String, Stored> files = new ConcurrentHashMap<>();
	static final AtomicLong seq = new AtomicLong();
	static int port;

	static class Stored {
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final long created = System.currentTimeMillis() / 1000;
		final boolean appender;
		String meta = "";

		Stored(byte[] bytes, boolean appender) {
			data.write(bytes, 0, bytes.length);
			this.appender = appender;
		}
	}

	public static void main(String[] args) throws IOException {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 22122;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("FastDFS stand-in listening on 127.0.0.1:" + port);
			while (true) {
				Socket sock = server.accept();
				new Thread(() -> serve(sock)).start();
			}
		}
	}

	// Serves requests on one connection until quit or close.
	static void serve(Socket sock) {
		try (Socket s = sock) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] body = new byte[(int) in.readLong()];
				byte cmd = in.readByte();
				in.readByte();
				in.readFully(body);
				if (cmd == 82) {
					return;
				}
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				int status = handle(cmd, ByteBuffer.wrap(body), reply);
				byte[] r = status == 0 ? reply.toByteArray() : new byte[0];
				out.write(ByteBuffer.allocate(10 + r.length).putLong(r.length).put((byte) 100).put((byte) status).put(r).array());
			}
		} catch (IOException e) {
			// the peer closed the connection
		}
	}

	static int handle(byte cmd, ByteBuffer b, ByteArrayOutputStream r) throws IOException {
		switch (cmd) {
		case 111:
			return 0;
		case 101: case 102: case 103:
			r.write(field(GROUP, 16));
			r.write(field("127.0.0.1", 15));
			r.write(ByteBuffer.allocate(8).putLong(port).array());
			if (cmd == 101) {
				r.write(0);
			}
			return 0;
		case 11: case 23: {
			// The store path index byte is read and ignored here, so all uploads share one map;
			// FastDFS storage uses it to pick the store path.
			b.get();
			int size = (int) b.getLong();
			String ext = text(b, 6);
			// Names come from the clock in hex plus a counter, unlike FastDFS, whose file names
			// encode the source storage, time and size.
			String name = "M00/00/00/" + Long.toHexString(System.currentTimeMillis()) + seq.incrementAndGet()
					+ (ext.isEmpty() ? "" : "." + ext);
			return store(name, bytes(b, size), cmd == 23, r);
		}
		case 21: {
			int nameLen = (int) b.getLong();
			int size = (int) b.getLong();
			String prefix = text(b, 16);
			String ext = text(b, 6);
			String master = text(b, nameLen);
			if (!files.containsKey(GROUP + "/" + master)) {
				return 2;
			}
			int dot = master.lastIndexOf('.');
			if (dot < master.lastIndexOf('/')) {
				dot = master.length();
			}
			if (ext.isEmpty() && dot < master.length()) {
				ext = master.substring(dot + 1);
			}
			String name = master.substring(0, dot) + prefix + (ext.isEmpty() ? "" : "." + ext);
			return files.containsKey(GROUP + "/" + name) ? 17 : store(name, bytes(b, size), false, r);
		}
		case 13: {
			int nameLen = (int) b.getLong();
			int metaLen = (int) b.getLong();
			byte flag = b.get();
			Stored f = files.get(key(b, nameLen));
			if (f == null) {
				return 2;
			}
			// Only the overwrite flag is accepted; FastDFS also takes 'M', which merges the new
			// metadata into the old.
			if (flag != 'O') {
				return 22;
			}
			f.meta = text(b, metaLen);
			return 0;
		}
		case 14: {
			int offset = (int) b.getLong();
			int count = (int) b.getLong();
			Stored f = files.get(key(b, b.remaining() - 16));
			if (f == null) {
				return 2;
			}
			byte[] data = f.data.toByteArray();
			if (offset > data.length || count < 0 || offset + count > data.length) {
				return 22;
			}
			r.write(data, offset, count == 0 ? data.length - offset : count);
			return 0;
		}
		case 12:
			return files.remove(key(b, b.remaining() - 16)) == null ? 2 : 0;
		case 15: {
			Stored f = files.get(key(b, b.remaining() - 16));
			if (f == null) {
				return 2;
			}
			r.write(f.meta.getBytes(StandardCharsets.UTF_8));
			return 0;
		}
		case 22: {
			Stored f = files.get(key(b, b.remaining() - 16));
			if (f == null) {
				return 2;
			}
			byte[] data = f.data.toByteArray();
			CRC32 crc = new CRC32();
			crc.update(data);
			r.write(ByteBuffer.allocate(24).putLong(data.length).putLong(f.created).putLong(crc.getValue()).array());
			r.write(field("127.0.0.1", 16));
			return 0;
		}
		case 24: {
			int nameLen = (int) b.getLong();
			int size = (int) b.getLong();
			Stored f = files.get(GROUP + "/" + text(b, nameLen));
			if (f == null) {
				return 2;
			}
			if (!f.appender) {
				return 22;
			}
			synchronized (f) {
				f.data.write(bytes(b, size));
			}
			return 0;
		}
		default:
			return 22;
		}
	}

	static int store(String name, byte[] data, boolean appender, ByteArrayOutputStream r) throws IOException {
		files.put(GROUP + "/" + name, new Stored(data, appender));
		r.write(field(GROUP, 16));
		r.write(name.getBytes(StandardCharsets.UTF_8));
		return 0;
	}

	// group(16) and file name: the key a file is kept under
	static String key(ByteBuffer b, int nameLen) {
		return text(b, 16) + "/" + text(b, nameLen);
	}

	static byte[] bytes(ByteBuffer b, int n) {
		byte[] bs = new byte[n];
		b.get(bs);
		return bs;
	}

	static String text(ByteBuffer b, int width) {
		return new String(bytes(b, width), StandardCharsets.UTF_8).replaceAll("\0+$", "");
	}

	static byte[] field(String s, int width) {
		return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), width);
	}
}
