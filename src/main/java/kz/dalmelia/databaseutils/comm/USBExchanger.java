/*
 * Sends a query to a peer that connects to a server socket this class opens, and returns the
 * peer's reply as a WebResponse. DataPacket turns a url and a name-to-value map into bytes and
 * back. postQuery uses it for every message of a fixed handshake: control packets carry MSG, MOK,
 * WIT or END in the url slot and a size or message param. The ServerSocket is a static field that
 * all instances share, while the client socket and its streams belong to each instance.
 */
package kz.dalmelia.databaseutils.comm;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kz.dalmelia.databaseutils.db.Database;

public class USBExchanger extends ComExchanger{
	/**
	 * Multiplied by 1000 because setSoTimeout takes milliseconds, so accept waits at most 10000
	 * ms.
	 */
	private final static int TIMEOUT = 10; //seconds
	private static ServerSocket server;
	private Socket client = null;
	private InputStream nis = null;
	private OutputStream out = null;
	/**
	 * These four texts go in a packet's url slot, and the peer's replies are told apart by
	 * comparing getUrl with them.
	 */
	private static final String MES_START = "MSG";
	private static final String MES_OK = "MOK";
	private static final String MES_WAIT = "WIT";
	private static final String MES_END = "END";
	public USBExchanger(Activity activity, String globalUrl, UrlDef webService,
			String auth_key, Database db, boolean sync_exchange) {
		super(activity, globalUrl, webService, auth_key, db, sync_exchange);
	}

	/**
	 * Opens the shared server and accepts one client only while server is null; once it exists,
	 * later calls return true at once. A timed-out accept throws SocketTimeoutException, an
	 * IOException, so the method prints it and returns false.
	 */
	boolean initServer() {
		try {
			if (server==null) {
				server = new ServerSocket(38300);
				server.setSoTimeout(TIMEOUT * 1000);
				client = server.accept();
				out = client.getOutputStream();
				nis = client.getInputStream();

			}
			return true;
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The wire format is the url bytes and byte 1, then for each param its name bytes, byte 2, the
	 * tagged value bytes and byte 1.
	 */
	class DataPacket {
		final int CHAR_SIZE = 2;
		final byte DELIMETER = 1;
		final int DEL_SIZE = 1;
		final byte EQUIAL = 2;
		final int EQ_SIZE = 1;
		String url;
		Map<String, Object> params;
		byte[] data;
		int dataSize;
		private int offset;

		DataPacket(String url, Map<String, Object> params) {
			this.url = url;
			this.params = params;
			convertParamsToData();
		}

		DataPacket(String url, String name, Integer value) {
			this.url = url;
			HashMap<String, Object> p = new HashMap<String, Object>();
			p.put(name, value);
			this.params = p;
			convertParamsToData();
		}

		DataPacket(String url, String name, String value) {
			this.url = url;
			HashMap<String, Object> p = new HashMap<String, Object>();
			p.put(name, value);
			this.params = p;
			convertParamsToData();
		}

		DataPacket(byte[] data) {
			this.data = data;
			convertDataToParams();
		}

		byte[] getData() {
			return data;
		}

		int getDataSize() {
			return dataSize;
		}

		String getUrl() {
			return url;
		}

		Map<String, Object> getParams() {
			return params;
		}

		void convertParamsToData() {
			// Reserves two bytes per character plus one per separator. For url MSG with size 5 the
			// value becomes I5, so the size is 3*2+1 + 4*2+2*2+1+1 = 21. With single-byte
			// characters 12 bytes are written and the last 9 stay zero, which parsing skips
			// because no byte 1 follows them.
			dataSize=url.length() * CHAR_SIZE + DEL_SIZE;
			for (String key : params.keySet()) {
				dataSize+=key.length() * CHAR_SIZE + toStr(params.get(key)).length() * CHAR_SIZE
						+ EQ_SIZE + DEL_SIZE;
			}
			data = new byte[dataSize];
			offset = 0;
			addToData(url, DELIMETER);
			for (String key : params.keySet()) {
				addToData(key, EQUIAL);
				addToData(toStr(params.get(key)), DELIMETER);
			}
		}

		/**
		 * Copies the text in the platform's default charset, appends the separator and advances
		 * the shared offset.
		 */
		void addToData(String text, byte delimeter) {
			for (byte b : text.getBytes()) {
				data[offset++] = b;
			}
			data[offset++] = delimeter;
		}

		/**
		 * Text before the first byte 1 becomes url. After that, a byte 2 closes a name and a byte
		 * 1 closes its value, which fromStr decodes. Bytes after the last byte 1 are dropped, and
		 * a repeated name keeps its last value.
		 */
		void convertDataToParams() {
			params = new HashMap<String, Object>();
			int offset = 0;
			String name = "";
			boolean isUrl = true;
			for (int i = 0; i < data.length; i++) {
				if (data[i] == DELIMETER) {
					String value = readFromData(offset, i);
					offset = i + 1;
					if (isUrl) {
						url = value;
						isUrl = false;
					} else {
						params.put(name, fromStr(value));
					}
				} else if (data[i] == EQUIAL) {
					name = readFromData(offset, i);
					offset = i + 1;
				}
			}
		}

		/**
		 * Decodes the half-open range from left up to right with the default charset.
		 */
		String readFromData(int left, int right) {
			byte[] bb = new byte[right - left];
			for (int i = 0; i < bb.length; i++) {
				bb[i] = data[i + left];
			}
			return new String(bb);
		}

		String toStr(Object o) {
			if (o instanceof Integer)
				return "I" + o.toString();
			if (o instanceof String)
				return "S" + o.toString();
			else
				return "N" + o.toString();
		}

		Object fromStr(String s) {
			if (s.length() > 0) {
				switch (s.charAt(0)) {
				case 'I':
					return Integer.parseInt(s.substring(1));
				case 'S':
					return s.substring(1);
				default:
					return s.substring(1);
				}
			}
			return s;
		}
	}

	/**
	 * Handshake: send MSG with the request size and wait for MOK, then send the request and wait
	 * for MOK. Next send WIT, wait for MSG carrying the reply size, and answer MOK. Finally read
	 * exactly that many bytes and send END with a status text. Each wait polls 20 times at 100 ms
	 * (about 2 s), the reply's wait 20 times after the last data, and the whole exchange is tried
	 * up to 20 times.
	 */
	@Override
	protected WebResponse postQuery(UrlDef url, String query,
			Map<String, Object> params) {
		int i;
		String errm = "";
		try {
			// Each call binds a new server socket and blocks in accept for up to TIMEOUT seconds.
			// A timeout lands in the SocketTimeoutException handler below.
			server = new ServerSocket(38300);
			server.setSoTimeout(TIMEOUT * 1000);
			client = server.accept();
			out = client.getOutputStream();
			nis = client.getInputStream();

			// Up to 20 attempts run on the same connection. An attempt that ends without returning
			// starts the handshake again.
			for (int retry = 0; retry < 20; retry++) {
				try {
					DataPacket packet = new DataPacket(query, params);
					DataPacket mess = new DataPacket(MES_START, "size",
							packet.getDataSize());
					out.write(mess.getData());
					boolean ok = false, size = false, end = false;
					byte[] buffer = new byte[1024];
					int i1;
					DataPacket resp = null;
					for (i = 0; i < 20 && !ok; i++) {
						// Reading at most the available bytes keeps read from blocking, so a poll
						// returns 0 when nothing has arrived. Each chunk read is parsed as one
						// whole packet.
						if ((i1 = nis.read(buffer, 0, Math.min(nis.available(), buffer.length))) > 0) {
							resp = new DataPacket(Arrays.copyOf(buffer, i1));
							if (resp.getUrl().compareTo(MES_OK) == 0)
								ok = true;
						}
						Thread.sleep(100);
					}
					if (ok) {
						out.write(packet.getData());
						ok = false;
						for (i = 0; i < 20 && !ok; i++) {
							if ((i1 = nis.read(buffer, 0, Math.min(nis.available(), buffer.length))) > 0) {
								resp = new DataPacket(Arrays.copyOf(buffer, i1));
								if (resp.getUrl().compareTo(MES_OK) == 0)
									ok = true;
							}
							Thread.sleep(100);
						}
						if (!ok) {
							// Without the second MOK, the last packet's size must equal the
							// request size, or the attempt is abandoned.
							if ((Integer)resp.getParams().get("size")!=packet.getDataSize()) {
								continue;
							}
						}
						mess = new DataPacket(MES_WAIT, "size", 0);
						out.write(mess.getData());
						ok = false;
						for (i = 0; i < 20 && !ok; i++) {
							if ((i1 = nis.read(buffer, 0, Math.min(nis.available(), buffer.length))) > 0) {
								resp = new DataPacket(Arrays.copyOf(buffer, i1));
								if (resp.getUrl().compareTo(MES_START) == 0)
									ok = true;
							}
							Thread.sleep(100);
						}
						Object sizeParam = ok ? resp.getParams().get("size") : null;
						// The reply size counts only if the packet was MSG with a non-negative
						// Integer size param.
						size = ok && sizeParam instanceof Integer && (Integer) sizeParam >= 0;
						if (size) {
							int s = (Integer)resp.getParams().get("size");
							DataPacket okmess = new DataPacket(MES_OK, "size", s);
							out.write(okmess.getData());
							ByteArrayOutputStream reply = new ByteArrayOutputStream();
							byte[] chunk = new byte[1024];
							int read = 0;
							String err = "";
							for (i1 = 0, end = false; i1 < 20 && !end; i1++) {
								// Never asks for more than the bytes still missing, so reading
								// stops exactly at s.
								int avail = Math.min(nis.available(), Math.min(chunk.length, s - read));
								// Here end means that data arrived; just below it becomes whether
								// all s bytes are in.
								end = (i = nis.read(chunk, 0, avail))>0;
								if (end) {
									reply.write(chunk, 0, i);
									read+=i;
									end = read==s;
									// data came: the 20 polls start again
									i1 = -1;
								}
								Thread.sleep(100);
							}
							// end is true here only when read reached s. Otherwise 20 empty polls
							// in a row end the loop with end false, and the attempt is retried.
							if (end) {
								err = "error:" + s + "<>" + read;
								WebResponse result = null;
								if (read==s) {
									result = new WebResponse(new String(reply.toByteArray()));
									if (result.isOK())
										err = "OK:"+params.get("table")+"/"+params.get("pack");
									else
										err = result.getError();
								}
								DataPacket last = new DataPacket(MES_END, "message", err);
								out.write(last.getData());
								// Both sockets close before the result is returned, so the next
								// call binds the port again.
								server.close();
								client.close();
								if (read==(Integer)resp.getParams().get("size")) {
									return result;
								}
							}
						}
					}
				} catch (IOException e) {
					errm = e.getMessage();
					break;
				} catch (InterruptedException e) {
					errm = e.getMessage();
					break;
				}
			}
		} catch (SocketTimeoutException e) {
			errm = "Connection has timed out! Please try again";
		} catch (IOException e) {
			errm = e.getMessage();
		}
		// Reached after a timeout, after all retries are used up, or after a caught failure.
		try {
			if (server != null) {
				server.close();
			}
			if (client != null) {
				client.close();
			}
		} catch (IOException ee) {
			// closing failure is ignored
		}
		// A text without a newline yields a WebResponse whose isOK is false and whose error is
		// that text.
		return new WebResponse(errm);
	}

	/**
	 * Returns true without checking any socket.
	 */
	@Override
	public boolean isConnected() {
		return true;
	}
}
