package com.component;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/*
 * Stand-in for the operator's balance web page, which can't be had here (test classpath only).
 * Started by ShadowCkslibrary when first needed, on 127.0.0.1 and a free port:
 * GET /balance/<pin> answers the balance of the account whose username is the pin, as plain text;
 * an unknown pin gets 404.
 */
public class BalancePage {
	private static HttpServer sServer;

	public static synchronized int port() {
		if (sServer == null) {
			try {
				sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			sServer.createContext("/balance/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					String pin = exchange.getRequestURI().getPath().substring("/balance/".length());
					String[] account = ShadowCkslibrary.findAccount(pin);
					if (account == null) {
						exchange.sendResponseHeaders(404, -1);
					} else {
						byte[] body = account[6].getBytes("UTF-8");
						exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
						exchange.sendResponseHeaders(200, body.length);
						OutputStream out = exchange.getResponseBody();
						out.write(body);
						out.close();
					}
					exchange.close();
				}
			});
			sServer.start();
		}
		return sServer.getAddress().getPort();
	}
}
