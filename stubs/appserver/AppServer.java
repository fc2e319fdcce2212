/*
 * A stand-in for the game's server, used by the README and the tests. It is NOT the real server: it
 * only speaks the protocol exactly as AppClient reads and writes it (all little-endian), keeps
 * everything in memory and listens on loopback only.
 */
package appserver;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.*;

public class AppServer {
	private final int port;
	private ServerSocket serverSocket;

	// One lock guards the fields below and the waitingOn / partner fields of every Conn.
	private final Object lock = new Object();
	private final Map<Integer, Conn> waiting = new HashMap<Integer, Conn>(); // battle -> waiter
	private final Set<Conn> conns = new HashSet<Conn>();
	private int openBattle; // 0 means no online battle is open
	private int nextBattle = 1;

	public AppServer(int port) {
		this.port = port;
	}

	public int start() throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		daemon(this::acceptLoop, "AppServer-accept");
		return serverSocket.getLocalPort();
	}

	public void close() {
		closeQuietly(serverSocket);
		synchronized (lock) {
			for (Conn c : conns)
				closeQuietly(c.socket);
		}
	}

	public static void main(String[] args) throws Exception {
		AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 5555);
		System.out.println("AppServer listening on 127.0.0.1:" + server.start());
		// The accept thread is a daemon, so the main thread keeps the process alive until killed.
		Thread.currentThread().join();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				socket.setTcpNoDelay(true);
				Conn c = new Conn(socket);
				synchronized (lock) {
					conns.add(c);
					if (serverSocket.isClosed()) // close() ran just before the add
						closeQuietly(socket);
				}
				daemon(c::serve, "AppServer-conn-" + socket.getPort());
			} catch (IOException e) { // accept() fails once the server socket is closed
			}
		}
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void closeQuietly(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	// unwait() and unlink() are called with lock held.
	private void unwait(Conn c) {
		for (int n : c.waitingOn)
			waiting.remove(n, c);
		c.waitingOn = new int[0];
	}

	private void unlink(Conn c) {
		if (c.partner != null && c.partner.partner == c)
			c.partner.partner = null;
		c.partner = null;
	}

	private class Conn {
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;
		boolean loggedIn; // only touched by this connection's own thread
		int[] waitingOn = new int[0];
		Conn partner;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		// One write per message, so a reply and a relayed packet never interleave.
		void send(byte[] bytes) throws IOException {
			synchronized (out) {
				out.write(bytes);
				out.flush();
			}
		}

		// For writes to the other side of a pairing: a broken link there is cleaned up by its own
		// thread and must not end this connection.
		void sendQuietly(byte[] bytes) {
			try {
				if (!socket.isClosed())
					send(bytes);
			} catch (IOException e) {
			}
		}

		void reply(int code) throws IOException {
			send(le(2).putShort((short) code).array());
		}

		ByteBuffer read(int n) throws IOException {
			byte[] bytes = new byte[n];
			in.readFully(bytes);
			return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		}

		void serve() {
			try {
				while (handle(read(2).getShort()))
					;
			} catch (IOException e) { // the client went away or the server is closing
			} finally {
				synchronized (lock) {
					unwait(this);
					unlink(this); // the partner is not told; its client notices the silence
					conns.remove(this);
				}
				closeQuietly(socket);
			}
		}

		// Handles one message; returns false to close the connection.
		boolean handle(int cmd) throws IOException {
			if (!loggedIn && (cmd == 19 || cmd == 20)) {
				reply(0);
				return true;
			}
			switch (cmd) {
			case 16: { // LOGIN: 64-byte name, int gameId, int checksum, short playerType
				ByteBuffer b = read(74);
				// Same sum as AppClient.computeChecksum, over the name up to its first zero byte.
				int sum = 0;
				for (int i = 0; i < 64 && b.get(i) != 0; i += 2)
					sum += b.get(i) * i;
				boolean ok = sum - (b.getInt(64) % 97) == b.getInt(68); // gameId, checksum
				loggedIn |= ok;
				reply(ok ? 1 : 0);
				return true;
			}
			case 20: { // MATCH REQUEST: offer the open online battle, opening one if none is open
				int battle;
				synchronized (lock) {
					if (openBattle == 0)
						openBattle = nextBattle++;
					battle = openBattle;
				}
				send(le(7).putShort((short) 2).put((byte) 1).putInt(battle).array());
				return true;
			}
			case 18: { // START MATCH: byte playerType, byte count, count ints
				int count = read(2).get(1) & 0xff;
				ByteBuffer b = read(count * 4);
				if (!loggedIn || count == 0) {
					reply(0);
					return true;
				}
				Conn other = null;
				synchronized (lock) {
					unwait(this);
					unlink(this);
					for (int i = 0; i < count && other == null; i++) {
						int n = b.getInt(i * 4);
						other = waiting.get(n);
						if (other != null && n == openBattle)
							openBattle = 0; // the next MATCH REQUEST gets a new battle
					}
					if (other != null) {
						unwait(other);
						partner = other;
						other.partner = this;
					} else {
						waitingOn = new int[count];
						for (int i = 0; i < count; i++)
							waiting.put(waitingOn[i] = b.getInt(i * 4), this);
					}
				}
				if (other == null) {
					send(le(3).putShort((short) 2).put((byte) 0).array()); // came first: wait for 80
					return true;
				}
				reply(1);
				other.sendQuietly(le(2).putShort((short) 80).array());
				send(le(2).putShort((short) 80).array());
				return true;
			}
			case 19: // STOP: stop waiting, but keep the pairing so a last packet still gets through
				synchronized (lock) {
					unwait(this);
				}
				reply(1);
				return true;
			case 64: { // DATA: int length, then the bytes, relayed to the partner
				int length = read(4).getInt();
				if (length < 0 || length > 1 << 20) // closes rather than allocating a huge buffer
					return false;
				ByteBuffer frame = le(6 + length).putShort((short) 64).putInt(length);
				in.readFully(frame.array(), 6, length);
				Conn p;
				synchronized (lock) {
					p = loggedIn ? partner : null; // data with no partner is dropped
				}
				if (p != null)
					p.sendQuietly(frame.array());
				return true;
			}
			default:
				return false;
			}
		}
	}
}
