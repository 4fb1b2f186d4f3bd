/*
 * Each request's path after /vdisk/ selects the work: an s3/ path goes to download, which returns
 * the file bytes or a 404. Any other path has its body parsed, as multipart or as form fields,
 * into parameter and file maps and passed to answer, which returns JSON. answer checks the token
 * and renews its lapse time, makes the account's root directory on first use, then runs the
 * operation. All state sits in static maps shared by every handler instance, behind the class lock
 * of the synchronized static methods.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the cloud disk (微盘) that the app keeps its backups on: a small working
 * replacement of its server, served under /vdisk/ by JijiServer. It speaks the protocol written at
 * the top of com.cyvatix.modules.backup.BackupApiVDisk (the app's own client): tokens that lapse
 * after 15 minutes without a request, a tree of directories and files per account with one id
 * space, listing, multipart upload that makes the missing directories, create, move, file info
 * with a download URL, and the download itself (GET /vdisk/s3/<fid>/<key>, the key granting
 * access). Err code 5 answers a request it cannot carry out for any other reason. Everything lives
 * in memory. The disk has no sign-up of its own: accounts are added with addAccount.
 */
public class VDiskHandler implements HttpHandler {

	private static final long TOKEN_LIFE = 15 * 60 * 1000L;

	private static final Map<String, String> sAccounts = new HashMap<String, String>();
	private static final Map<String, Session> sSessions = new HashMap<String, Session>();
	private static final Map<String, Node> sRoots = new HashMap<String, Node>();
	private static final Map<Integer, Node> sNodes = new HashMap<Integer, Node>();
	private static int sNextId = 1;
	private static final SecureRandom sRandom = new SecureRandom();

	private static class Session {
		String account;
		int dologid;
		long lastUse;
	}

	private static class Node {
		int id;
		String name;
		String account;
		Node parent;
		boolean dir;
		byte[] data;
		String sha1 = "";
		String key;
		TreeMap<String, Node> children = new TreeMap<String, Node>();
	}

	/** Opens an account on the disk (or sets its password). */
	public static synchronized void addAccount(String account, String password) {
		sAccounts.put(account, password);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String op = exchange.getRequestURI().getPath().substring("/vdisk/".length());
		byte[] body = JijiServer.readAll(exchange.getRequestBody());
		exchange.getResponseHeaders().set("Connection", "close");
		try {
			if (op.startsWith("s3/")) {
				byte[] data = download(op.substring(3));
				exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
				if (data != null) {
					exchange.getResponseBody().write(data);
				}
			} else {
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				Map<String, String> params = new HashMap<String, String>();
				Map<String, byte[]> files = new HashMap<String, byte[]>();
				if (type != null && type.startsWith("multipart/form-data")) {
					parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
				} else {
					params.putAll(JijiServer.params(new String(body, "UTF-8")));
				}
				String host = exchange.getRequestHeaders().getFirst("Host");
				byte[] reply = answer(op, params, files, "http://" + host + "/vdisk/s3/").getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
			}
		} finally {
			exchange.close();
		}
	}

	private static synchronized String answer(String op, Map<String, String> p, Map<String, byte[]> files,
			String s3) {
		if (op.equals("auth/get_token")) {
			String account = p.get("account");
			String password = sAccounts.get(account);
			if (password == null || !password.equals(p.get("password"))
					|| !("sinat".equals(p.get("app_type")) || "local".equals(p.get("app_type")))) {
				return "{\"err_code\":1}";
			}
			Session session = new Session();
			session.account = account;
			session.lastUse = System.currentTimeMillis();
			String token = JijiServer.hex(randomBytes());
			sSessions.put(token, session);
			return "{\"err_code\":0,\"data\":{\"token\":\"" + token + "\"}}";
		}
		Session session = sSessions.get(p.get("token"));
		if (session == null || System.currentTimeMillis() - session.lastUse > TOKEN_LIFE) {
			return "{\"err_code\":702}";
		}
		session.lastUse = System.currentTimeMillis();
		Node root = sRoots.get(session.account);
		if (root == null) {
			root = newNode(null, "", session.account, true);
			sRoots.put(session.account, root);
		}
		String ok = "{\"err_code\":0,\"dologid\":" + (++session.dologid);
		if (op.equals("auth/keep_token")) {
			return ok + "}";
		} else if (op.equals("dir/get_dirid_with_path")) {
			Node dir = find(root, p.get("path"), false);
			return dir == null ? "{\"err_code\":3}" : ok + ",\"data\":{\"id\":" + dir.id + "}}";
		} else if (op.equals("dir/getlist")) {
			Node dir = node(p.get("dir_id"), session.account, true);
			int page = number(p.get("page"));
			int size = number(p.get("pageSize"));
			if (dir == null || page < 1 || size < 1) {
				return "{\"err_code\":5}";
			}
			List<Node> all = new ArrayList<Node>(dir.children.values());
			StringBuilder data = new StringBuilder();
			for (int i = (page - 1) * size; i < all.size() && i < page * size; i++) {
				Node n = all.get(i);
				data.append(data.length() == 0 ? "" : ",").append("{\"name\":").append(JijiServer.json(n.name))
						.append(",\"id\":").append(n.id).append(",\"sha1\":\"").append(n.sha1)
						.append("\",\"file_num\":\"").append(n.dir ? n.children.size() : 0).append("\"}");
			}
			return ok + ",\"data\":[" + data + "]}";
		} else if (op.equals("dir/create_dir")) {
			Node parent = node(p.get("parent_id"), session.account, true);
			if (parent == null) {
				return "{\"err_code\":2}";
			}
			String name = p.get("name");
			Node old = name == null ? null : parent.children.get(name);
			if (old != null) {
				return old.dir ? "{\"err_code\":6,\"dologid\":" + session.dologid + ",\"data\":{\"dir_id\":\""
						+ old.id + "\"}}" : "{\"err_code\":5}";
			}
			if (!plainName(name)) {
				return "{\"err_code\":5}";
			}
			return ok + ",\"data\":{\"dir_id\":\"" + newNode(parent, name, session.account, true).id + "\"}}";
		} else if (op.equals("file/upload_file")) {
			byte[] data = files.get("file");
			String name = p.get("file.name");
			Node dir = find(root, p.get("path"), true);
			if (data == null || dir == null || !plainName(name)) {
				return "{\"err_code\":5}";
			}
			Node file = dir.children.get(name);
			if (file != null && (file.dir || !"yes".equals(p.get("cover")))) {
				return "{\"err_code\":6}";
			}
			if (file == null) {
				file = newNode(dir, name, session.account, false);
			}
			store(file, data);
			return ok + ",\"data\":{\"fid\":" + file.id + ",\"name\":" + JijiServer.json(name) + ",\"size\":"
					+ data.length + ",\"sha1\":\"" + file.sha1 + "\"}}";
		} else if (op.equals("file/move_file")) {
			Node file = node(p.get("fid"), session.account, false);
			if (file == null) {
				return "{\"err_code\":6}";
			}
			Node dir = node(p.get("to_dir_id"), session.account, true);
			String name = p.get("name");
			Node old = dir == null || name == null ? null : dir.children.get(name);
			if (dir == null || !plainName(name) || (old != null && old.dir)) {
				return "{\"err_code\":5}";
			}
			if (old != null && old != file) {
				remove(old);
			}
			file.parent.children.remove(file.name);
			file.name = name;
			file.parent = dir;
			dir.children.put(name, file);
			return ok + "}";
		} else if (op.equals("file/get_file_info")) {
			Node file = node(p.get("fid"), session.account, false);
			if (file == null) {
				return "{\"err_code\":6}";
			}
			return ok + ",\"data\":{\"name\":" + JijiServer.json(file.name) + ",\"size\":" + file.data.length
					+ ",\"sha1\":\"" + file.sha1 + "\",\"s3_url\":\"" + s3 + file.id + "/" + file.key + "\"}}";
		} else if (op.equals("file/check_file")) {
			Node dir = node(p.get("dir_id"), session.account, true);
			if (dir == null) {
				return "{\"err_code\":5}";
			}
			Node file = p.get("name") == null ? null : dir.children.get(p.get("name"));
			return file == null || file.dir ? "{\"err_code\":1,\"dologid\":" + session.dologid + "}" : ok + "}";
		}
		return "{\"err_code\":5}";
	}

	private static synchronized byte[] download(String idAndKey) {
		int slash = idAndKey.indexOf('/');
		Node file = slash < 0 ? null : sNodes.get(number(idAndKey.substring(0, slash)));
		return file == null || file.dir || !file.key.equals(idAndKey.substring(slash + 1)) ? null : file.data;
	}

	/** The node of the absolute path; with make, the missing directories are made. */
	private static Node find(Node root, String path, boolean make) {
		if (path == null || !path.startsWith("/")) {
			return null;
		}
		Node dir = root;
		for (String name : path.split("/")) {
			if (name.length() == 0) {
				continue;
			}
			Node next = dir.children.get(name);
			if (next == null && make && plainName(name)) {
				next = newNode(dir, name, dir.account, true);
			}
			if (next == null || !next.dir) {
				return null;
			}
			dir = next;
		}
		return dir;
	}

	/** The account's node of that id and kind, or null. */
	private static Node node(String id, String account, boolean dir) {
		Node n = sNodes.get(number(id));
		return n == null || n.dir != dir || !n.account.equals(account) ? null : n;
	}

	private static Node newNode(Node parent, String name, String account, boolean dir) {
		Node n = new Node();
		n.id = sNextId++;
		n.name = name;
		n.account = account;
		n.parent = parent;
		n.dir = dir;
		sNodes.put(n.id, n);
		if (parent != null) {
			parent.children.put(name, n);
		}
		return n;
	}

	private static void store(Node file, byte[] data) {
		file.data = data;
		file.key = JijiServer.hex(randomBytes());
		try {
			file.sha1 = JijiServer.hex(MessageDigest.getInstance("SHA-1").digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void remove(Node n) {
		n.parent.children.remove(n.name);
		sNodes.remove(n.id);
	}

	private static boolean plainName(String name) {
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return -1;
		}
	}

	private static byte[] randomBytes() {
		byte[] b = new byte[16];
		sRandom.nextBytes(b);
		return b;
	}

	/**
	 * Fields go to params; a file part goes to files under its field name, its filename to params
	 * as "<field>.name".
	 */
	private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
			Map<String, byte[]> files) throws IOException {
		byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headStart = start + delimiter.length + 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), headStart);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes("ISO-8859-1"), headStart);
			if (headEnd < 0 || next < 0 || headEnd > next) {
				return;
			}
			String head = new String(body, headStart, headEnd - headStart, "UTF-8");
			String name = attribute(head, "name");
			String fileName = attribute(head, "filename");
			byte[] value = new byte[next - headEnd - 4];
			System.arraycopy(body, headEnd + 4, value, 0, value.length);
			if (fileName != null) {
				files.put(name, value);
				params.put(name + ".name", fileName);
			} else if (name != null) {
				params.put(name, new String(value, "UTF-8"));
			}
			start = next + 2;
		}
	}

	private static String attribute(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0) {
			i = head.indexOf(";" + key + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int from = i + key.length() + 3;
		return head.substring(from, head.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
