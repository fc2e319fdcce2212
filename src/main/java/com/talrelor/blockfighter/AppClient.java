/*
 * Keeps one TCP link to a game server. connectAll starts a connection attempt to each address at
 * the same time and keeps whichever connects first. A receive thread then reads each message's
 * 2-byte little-endian code and does one of three things: it passes data packets to a
 * ReceiveHandler, passes events to an EventHandler, or copies server replies onto replyQueue. The
 * request methods write a little-endian command, clear the queue and block in waitForReply for up
 * to 5 seconds. login has to run first, because it creates the streams, the queue and the receive
 * thread that the other requests use. Errors on the receive thread go to the ErrorHandler, and a
 * stream error ends the thread's loop.
 */
package com.talrelor.blockfighter;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
* 这个类负责处理与AppServer间的链路， 以及与网络收发相关的操作。
*/
public class AppClient {

	// The system property appserver.host, where set, points both addresses at another server.
	// 服务器WAN地址，用在非同网段
	public static String remoteHost = System.getProperty("appserver.host", "203.0.113.1");
	// 服务器Lan地址，用在同网段
	public static String localHost = System.getProperty("appserver.host", "192.168.100.9");
	/**
	 * One port serves both addresses that login tries.
	 */
	public static int port = 5555;

	/**
	 * One socket per address tried in connectAll, at the same index as its address; every one
	 * except the winner is closed or has failed.
	 */
	Socket[] sockets;
	/**
	 * The link in use. Until a winner is chosen it is a closed socket, so isClosed() doubles as
	 * "no connection yet".
	 */
	Socket socket;
	/**
	 * Count of connect threads that have finished, whether they connected or failed; read and
	 * written only while holding connectAll's lock.
	 */
	int connectedCount;
	BufferedOutputStream outputStream;
	BufferedInputStream inputStream;

	/**
	 * Polled by the receive loop; cleared by closeConnection, or by a stream error, to end the
	 * loop.
	 */
	volatile boolean running;
	Thread receiveThread;
	private ReceiveHandler receiveHandler;
	private ErrorHandler errorHandler;
	private EventHandler eventHandler;
	String logTag = "AppClient";
	String host = remoteHost;

	// 存放服务器的回复，由waitForReply()取出
	LinkedBlockingQueue<ByteBuffer> replyQueue;

	/**
	 * The first log line still uses the default tag, because the tag is replaced only afterwards.
	 */
	public AppClient(String tag)
	{
		Log.v(logTag, "AppClient:: AppClient()");
		logTag = tag;
		// A fresh socket reports isConnected() as false, so requests made before login return -1
		// without writing anything.
		socket = new Socket();
	}

	/*
	 * 登录用的校验码
	 */
	private int computeChecksum(String name, int gameId)
	{
		// Uses the platform default charset, and Java bytes are signed, so non-ASCII names add
		// negative terms.
		byte[] bytes = name.getBytes();

		int result = 0;
		// Only even indexes below 64 are summed, each weighted by its index. For "AB" (65, 66)
		// only index 0 is used and it adds 0, so with gameId 100 the result is 0 - 3 = -3.
		for (int i = 0; i < bytes.length && i < 64; i += 2)
		{
			result += bytes[i] * i;
		}
		// Java's % keeps the sign of the dividend, so a negative gameId gives a remainder from -96
		// to 0, which raises the result.
		return result - (gameId % 97);
	}

	/*
	 * 从服务器获得回复，并作出相应显示
	 */
	public int waitForReply() throws InterruptedException
	{
		Log.v(logTag, "AppClient:: inspectRet()");

		int ret = 0;

		// 配合线程等待机制。
		ByteBuffer dummyBuffer = replyQueue.poll(5000,
				TimeUnit.MILLISECONDS);

		// No reply within 5 s reads as not connected.
		if (dummyBuffer == null)
			return -1;
		// The queued buffer is a copy of the receive thread's whole 256-byte array, with the code
		// in bytes 0 and 1; rewind reads it from the start.
		dummyBuffer.rewind();
		// Read as little-endian because the receive thread set that order on the copy.
		ret = dummyBuffer.getShort();

		// Codes 0 and 1 are returned as they are, code 2 returns the last DID in the reply, and
		// any other code is reported as -1.
		switch (ret)
		{
		case 0: // ANS_FAIL
			Log.d(logTag, "AppClient:: InspectRet got ANS_FAIL");
			break;
		case 1: // ANS_OK
			Log.d(logTag, "AppClient:: InspectRet got ANS_OK");
			break;
		case 2: // ANS_MATCH_DID
		{
			// Starting from 2 means a reply that lists no DIDs returns 2.
			int matchDid = ret;
			// Byte 2 holds the count and the DIDs follow at offsets 3, 7, 11 and so on, as the
			// receive thread stored them; a reply carrying DIDs 11 and 12 returns 12.
			int numberOfDids = dummyBuffer.get();
			for (int i = 0; i < numberOfDids; i++)
			{
				matchDid = dummyBuffer.getInt();
				Log.d(logTag, "AppClient:: InspectRet got ANS_MATCH_ID: " + matchDid);
			}
			ret = matchDid;
		}
			break;
		default:
			Log.d(logTag, "AppClient:: InspectRet got Nothing. Return RET_NOT_CONNECT.");
			ret = -1;
		}
		return ret;
	}

	// 断开服务器，并停止接受线程
	public void closeConnection() throws IOException, InterruptedException
	{

		Log.v(logTag, "AppClient:: disconnect()");

		// Cleared before the join so the loop leaves at its next check, within one 25 ms idle
		// sleep or after the read in progress.
		running = false;
		// Needs a started receive thread, so login must have run; waits at most 5 s and then
		// closes the socket regardless.
		receiveThread.join(5000);
		socket.close();
	}

	// 登录游戏服务器
	public int login(String userName, int gameId, short playerType, int timeout) throws Exception
	{
		Log.v(logTag, "AppClient:: login()");

		int ret;

		// The static host fields are read at call time, so changes made to them before login take
		// effect.
		Pair<String, Integer> remoteAddr = Pair.create(remoteHost, AppClient.port);
		Pair<String, Integer> localAddr = Pair.create(localHost, AppClient.port);
		Vector<Pair<String, Integer>> addrs = new Vector<Pair<String, Integer>>();
		addrs.addElement(remoteAddr);
		addrs.addElement(localAddr);

		// Throws when no address connects in time, so nothing below runs and no receive thread is
		// started.
		connectAll(addrs, timeout);

		outputStream = new BufferedOutputStream(socket.getOutputStream());
		inputStream = new BufferedInputStream(socket.getInputStream());

		// A new queue for each login drops replies left over from an earlier session.
		replyQueue = new LinkedBlockingQueue<ByteBuffer>();

		// Set before the thread starts so its loop does not end at once.
		running = true;

		// Started before the request goes out so the reply never arrives with no reader; the
		// thread is named after the user.
		startReceiveThread(null, "" + userName);

		// data buffer. 这是用来收发的基本数据格式byteBuffer。
		// 分配固定内容空间，不允许过长的user_name.
		ByteBuffer tempSendBuffer = ByteBuffer.allocate(76);
		// Layout: command (2 bytes), name padded with zeros to 64 bytes, gameId (4), checksum (4),
		// playerType (2), for 76 bytes in all.
		tempSendBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// 前两个字节是命令。
		tempSendBuffer.putShort((short) 16);
		// 用户名，最多64字节
		byte[] nameBytes = userName.getBytes();
		// Longer names are cut at 64 bytes, which can split a multi-byte character.
		tempSendBuffer.put(nameBytes, 0,
				nameBytes.length <= 64 ? nameBytes.length
						: 64);

		// Jumps to offset 66 whatever the name length; allocate() already zero-filled the bytes in
		// between.
		tempSendBuffer.position(66);

		tempSendBuffer.putInt(gameId);

		tempSendBuffer.putInt(computeChecksum(userName, gameId));

		tempSendBuffer.putShort(playerType);

		// Emptied before sending so a late reply to an earlier request is not taken as this one's
		// answer.
		replyQueue.clear();
		// array() sends all 76 bytes regardless of the buffer's position.
		outputStream.write(tempSendBuffer.array());
		outputStream.flush();

		ret = waitForReply();

		return ret;
	}

	/**
	 * Runs on the receive thread with its shared buffer. With no receive handler set it throws
	 * NullPointerException, which the loop catches.
	 */
	public int onData(byte[] data, int length)
	{
		return receiveHandler.onData(data, length);
	}

	/**
	 * Called with only the 2 code bytes; an event handler must be set before any event message
	 * arrives.
	 */
	public int dispatchEvent(byte[] data, int length)
	{
		return eventHandler.onEvent(data, length);
	}

	/**
	 * The receive loop passes -100 for every error it catches.
	 */
	public int handleError(int errNumber, Exception e)
	{
		return errorHandler.onError(errNumber, e);
	}

	public void setReceiveHandler(ReceiveHandler rcHandler)
	{
		this.receiveHandler = rcHandler;
	}

	public void setErrorHandler(ErrorHandler errHandler)
	{
		this.errorHandler = errHandler;
	}

	public void setEventHandler(EventHandler eventHandler)
	{
		this.eventHandler = eventHandler;
	}

	/*
	 * startReceiveThread() 开启接收线程
	 */
	protected void startReceiveThread(ThreadGroup threadGroup, final String threadName)
	{
		Log.v(logTag, "AppClient:: startReceiveThread()");

		// A null thread group puts the new thread in the caller's group.
		receiveThread = new Thread(threadGroup, threadName)
		{

			@Override
			public void run()
			{
				// One buffer serves every message. Each reply is therefore cloned before queueing,
				// and a data handler must copy any bytes it wants to keep.
				byte[] dummyData = new byte[256];

				ByteBuffer dummyBuffer = ByteBuffer.wrap(dummyData);
				dummyBuffer.order(ByteOrder.LITTLE_ENDIAN);

				Log.i(logTag, "AppClient:: SocketReceiveThread:" + threadName + " begin");

				while (running)
				{
					try
					{
						// available() is checked first so the loop never blocks in read while idle
						// and can notice when running goes false.
						if (inputStream.available() > 0)
						{
							// Every message starts with a 2-byte little-endian code.
							readFully(dummyData, 0, 2);

							// Resets to index 0 before each read so getShort sees the bytes just
							// read.
							dummyBuffer.rewind();

							int ret = (int) dummyBuffer.getShort();

							switch (ret)
							{
							// A data packet is the code, a 4-byte length, then that many payload
							// bytes.
							case 64: // 数据包
								{
									int packetLength = 0;

									readFully(dummyData, 0, 4);
									dummyBuffer.rewind();
									packetLength = dummyBuffer.getInt();

									// The payload must fit the 256-byte buffer; any other length
									// ends the loop through the IOException handling below.
									if (packetLength < 0 || packetLength > dummyData.length)
									{
										throw new IOException("Invalid packet length: " + packetLength);
									}

									// 对于data传输，先读出数据再调回调函数。
									readFully(dummyData, 0, packetLength);

									// 回调数据处理。可能Receiver Thread比Receive Handler还
									// 快，因此要让延一下线程。
									if ( receiveHandler == null )
									{
										Log.e(logTag, "AppClient:: data handler is not set and going to be called..wait at most 5 sec...");
										// Polls up to 100 times at 50 ms, 5 s in all, for a
										// handler to be set.
										for (int i = 0; i < 100; i++)
										{
											TimeUnit.MILLISECONDS.sleep(50);
											if ( receiveHandler != null)
											{
												break;
											}
										}
									}


									// The payload overwrote the length at the start of the buffer,
									// so the handler sees payload bytes from index 0.
									onData(dummyData, packetLength);
								}

								break;
							// ANS_OK carries no body; the whole 256-byte array is cloned, with the
							// code in bytes 0 and 1.
							case 1: // ANS_OK
							{
								// Replies enqueue a copy, since the next packet overwrites the
								// shared buffer.
								replyQueue.offer(ByteBuffer.wrap(dummyData.clone()).order(ByteOrder.LITTLE_ENDIAN), 5000, TimeUnit.MILLISECONDS);
							}
								break;
							case 2: // ANS_MATCH_DID
							{
								// The DID count lands at index 2, which is where the buffer's
								// position stands after getShort, so get() on the next line reads
								// it.
								readFully(dummyData, 2, 1);
								int tempByte = dummyBuffer.get();
								// Count × 4 + 3 must fit in 256 bytes, which allows at most 63
								// DIDs; a negative signed count is refused as well.
								if (tempByte < 0 || tempByte * 4 + 3 > dummyData.length)
								{
									throw new IOException("Invalid DID count: " + tempByte);
								}
								for (int i = 0; i < tempByte; i++)
								{
								// DID i goes to offset 3 + 4i, the layout waitForReply reads.
								readFully(dummyData, i * 4 + 3, 4);
								}

								// The queue is unbounded, so offer succeeds without waiting.
								replyQueue.offer(ByteBuffer.wrap(dummyData.clone()).order(ByteOrder.LITTLE_ENDIAN), 5000, TimeUnit.MILLISECONDS);
							}
								break;
							case 80: // EVN_MATCH_FOUND
							{
								// Events carry no body here; only the 2 code bytes are passed on.
								dispatchEvent(dummyData, 2);
							}
								break;
							case 0: // ANS_FAIL
							{
								replyQueue.offer(ByteBuffer.wrap(dummyData.clone()).order(ByteOrder.LITTLE_ENDIAN), 5000, TimeUnit.MILLISECONDS);
							}
								break;
							// Any other code is dropped after its 2 bytes.
							default:
								break;
							}

						}
						else
						{
							TimeUnit.MILLISECONDS.sleep(25);
						}
					}
					catch (Exception e)
					{
						// Catches interruption, handler exceptions and stream errors alike.
						Log.e(logTag, "AppClient:: ", e);
						// Every error goes to the error handler. A stream error leaves the stream
						// out of step, so the loop ends there.
						if (e instanceof IOException)
						{
							running = false;
						}
						// Also runs for errors that are not stream errors, after which the loop
						// carries on.
						handleError(-100, e);
					}
				}
				Log.i(logTag, "AppClient:: SocketReceiveThread: " + threadName + " End");
			}
		};
		receiveThread.start();
	}

	// read() may return fewer bytes than asked while the rest is still on its way.
	private void readFully(byte[] data, int offset, int length) throws IOException
	{
		// Blocks until length bytes are in data from offset onward; end of stream throws, which
		// stops the receive loop.
		while (length > 0)
		{
			int len = inputStream.read(data, offset, length);
			if (len < 0)
			{
				throw new IOException("Unexpected end of stream");
			}
			offset += len;
			length -= len;
		}
	}

	/**
	 * connectAll 用最先connect完成的connection
	 * 
	 * @param addrs
	 * @throws Exception
	 */
	public void connectAll(final Vector<Pair<String, Integer>> addrs, final int timeout) throws Exception
	{
		// Closing the current socket makes isClosed() mean "no winner yet" for the connect threads
		// and for the wait below.
		socket.close();

		// Guards socket and connectedCount, and carries the wake-ups to the waiting caller.
		final Object lock = new Object();
		sockets = new Socket[addrs.size()];
		connectedCount = 0;

		Thread[] connectThreads = new Thread[addrs.size()];

		for (int i = 0; i < addrs.size(); i++)
		{
			// The thread name carries the address index, which run() parses back to choose its
			// address.
			connectThreads[i] = new Thread(Integer.toString(i))
			{
				@Override
				public void run()
				{
					Log.i(logTag, "+++++++++++++" + "threadConnect " + this.getName()
							+ " begin" + "+++++++++++++");
					int i = Integer.parseInt(this.getName());
					InetSocketAddress socketAddress = new InetSocketAddress(
							addrs.elementAt(i).first, addrs.elementAt(i).second);

					sockets[i] = new Socket();
					try
					{
						sockets[i].setOOBInline(true);
						// Disables Nagle's algorithm so short command packets go out without
						// delay.
						sockets[i].setTcpNoDelay(true);
						// Blocks for up to timeout ms; a timeout of 0 waits without limit.
						sockets[i].connect(socketAddress, timeout);

						Log.i(logTag, "AppClient:: Thread " + this.getName() + " connected ok.");

						synchronized (lock)
						{
							// Only the first to connect becomes socket; a later one is closed.
							if (socket.isClosed())
								socket = sockets[i];
							else
								sockets[i].close();
							// Wakes the caller as soon as a connection is made.
							lock.notifyAll();
						}

					}
					catch (Exception e)
					{
						Log.w(logTag, "AppClient:: Thread " + this.getName() + " got exception."
								+ e.getLocalizedMessage());

					}
					finally
					{
						synchronized (lock)
						{
							// Counted in finally so that failures count too; the last thread to
							// finish wakes the caller even when every attempt failed.
							connectedCount++;

							if (connectedCount >= addrs.size())
								lock.notifyAll();
						}

						Log.i(logTag, "+++++++++++++" + "threadConnect " + this.getName()
										+ " End" + "+++++++++++++++");
					}
				}
			};
			connectThreads[i].start();
		}

		// Checking and waiting under the same lock means a notify sent between the check and the
		// wait is never lost.
		synchronized (lock)
		{
			// 这里的isClosed不是判断Thread是否结束了。
			if (socket.isClosed())
			{
				Log.i(logTag, "AppClient:: mSock is closed, wait at most 5 secs");
				// Returns on the first success, when all attempts have ended, or after timeout ms;
				// with a timeout of 0 it waits until notified.
				lock.wait(timeout);
			}
			else
			{
				Log.i(logTag, "AppClient:: mSock is not closed.");
			}
		}

		// A socket that is still closed means no attempt succeeded within the wait.
		if (socket.isClosed())
		{
			Log.i(logTag, "AppClient:: Can not connect...throw exception");
			throw new Exception("Failed to connect");
		}

		Log.i(logTag, "AppClient:: mSock connected.");

	}

	/*
	 * 向服务器请求对战DID
	 */
	public int requestMatchDid() throws IOException, InterruptedException
	{
		Log.v(logTag, "AppClient:: getMatchDid()");

		if (socket.isConnected())
		{
			// 只有命令（没有内容）
			ByteBuffer tempBuffer = ByteBuffer.allocate(2);
			tempBuffer.order(ByteOrder.LITTLE_ENDIAN);
			// Command 20 alone, 2 bytes.
			tempBuffer.putShort((short) 20);

			replyQueue.clear();
			outputStream.write(tempBuffer.array());
			outputStream.flush();

			// Returns a DID, a reply code, or -1 when no reply arrives.
			return waitForReply();
		}

		return -1;

	}

	/*
	 * 向服务器请求开始对战
	 */
	public int startMatch(byte playerType, byte numberOfReadyDids, int[] myDids) throws IOException, InterruptedException
	{
		Log.v(logTag, "AppClient:: start()");

		if (socket.isConnected())
		{
			// 2-byte command, 1-byte playerType, 1-byte count, then 4 bytes per DID, so two DIDs
			// make 12 bytes. myDids needs at least numberOfReadyDids entries, and a negative count
			// makes allocate throw.
			ByteBuffer tempBuffer = ByteBuffer.allocate(numberOfReadyDids * 4 + 4);
			tempBuffer.order(ByteOrder.LITTLE_ENDIAN);
			tempBuffer.putShort((short) 18);

			tempBuffer.put(playerType);
			tempBuffer.put(numberOfReadyDids);

			for (int i = 0; i < numberOfReadyDids; i++)
			{
				tempBuffer.putInt(myDids[i]);
			}

			replyQueue.clear();
			outputStream.write(tempBuffer.array());
			outputStream.flush();

			return waitForReply();
		}
		return -1;
	}

	/*
	 * 停止对战
	 */
	public int stop() throws IOException, InterruptedException
	{
		Log.v(logTag, "AppClient:: stop()");

		if (socket.isConnected())
		{
			ByteBuffer tempBuffer = ByteBuffer.allocate(2);
			tempBuffer.order(ByteOrder.LITTLE_ENDIAN);
			// Command 19 with no body.
			tempBuffer.putShort((short) 19);

			replyQueue.clear();
			outputStream.write(tempBuffer.array());
			outputStream.flush();
			return waitForReply();
		}
		return -1;
	}

	/*
	 * 向服务器发送数据包（命令、长度、数据）。
	 */
	public int sendData(byte[] dataBuffer, int dataLen) throws IOException
	{
		if (socket.isConnected())
		{
			// The same frame the receive thread parses: code 64, a 4-byte length, then the
			// payload. dataBuffer must hold at least dataLen bytes.
			ByteBuffer tempBuffer = ByteBuffer.allocate(dataLen + 6);

			tempBuffer.order(ByteOrder.LITTLE_ENDIAN);
			tempBuffer.putShort((short) 64);
			tempBuffer.putInt(dataLen);
			tempBuffer.put(dataBuffer, 0, dataLen);

			outputStream.write(tempBuffer.array());
			outputStream.flush();
			// No reply is awaited; 255 only reports that the write was made.
			return 255;
		}
		return -1;
	}

	/**
	 * Called on the receive thread with the shared receive buffer.
	 */
	interface ReceiveHandler {
		int onData(byte[] data, int length);
	};

	/**
	 * err is -100 for every error caught in the receive loop.
	 */
	interface ErrorHandler {
		int onError(int err, Exception e);
	};

	/**
	 * Receives the 2 code bytes of an event message, with length 2.
	 */
	interface EventHandler {
		int onEvent(byte[] data, int length);
	};

}
