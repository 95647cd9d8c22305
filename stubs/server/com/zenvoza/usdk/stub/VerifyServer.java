/*
 * Stand-in for the login verification server (a sign-in service that can't be had here). It checks
 * what the MaiYou SDK stand-in signs: the sign must be the lowercase hex MD5 of username + logintime.
 * Run alone: java stubs/server/com/zenvoza/usdk/stub/VerifyServer.java [port]
 */
package com.zenvoza.usdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class VerifyServer {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
		start(port);
		System.out.println("VerifyServer on http://localhost:" + port + "/verify");
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/verify", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] answer = verify(form(exchange.getRequestBody())).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		return server;
	}

	private static String verify(Map<String, String> form) {
		String username = form.get("username");
		if (username == null || username.isEmpty()) {
			return "{\"respCode\":1,\"respMsg\":\"username is empty\"}";
		}
		String sign = form.get("sign");
		if (sign == null || !sign.equals(md5(username + form.get("logintime")))) {
			return "{\"respCode\":1,\"respMsg\":\"sign is missing or wrong\"}";
		}
		return "{\"respCode\":0,\"respMsg\":\"ok\",\"uSdkUniqueKey\":" + quote(form.get("userId"))
				+ ",\"uSdkToken\":" + quote(UUID.randomUUID().toString()) + "}";
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			body.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static String quote(String text) {
		return text == null ? "\"\"" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
