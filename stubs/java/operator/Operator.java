/*
 * Stand-in for the operator's servers, written for this project; it runs on this machine's
 * loopback only. The SIP side (OperatorSip) answers the settings MESSAGE, registers accounts
 * with digest authentication and answers calls, echoing their RTP. The HTTP side, here, is the
 * sign-in and billing API under /service/rest/v1/subscriber/ and the balance URL.
 * Billing answers unpaid: accounts start at balance 0 and no recharge pin is valid until a
 * caller of this class's own methods (a test) credits an account or adds a pin.
 * Run alone: java operator.Operator (it prints its addresses).
 */
package operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Operator {

	public static final String HOST = "127.0.0.1";
	static final String DATA = "stubs/data/";

	/** A subscriber: its SIP and API credentials, balance and history. */
	public static class Account {
		public final String username;
		public final String mobile;
		public volatile String password;
		public volatile double balance = 0;
		/** An expired account's calls are refused with "Contact Admin". */
		public volatile boolean expired = false;
		final List<JSONObject> transfers = new ArrayList<JSONObject>();
		final List<JSONObject> payments = new ArrayList<JSONObject>();

		Account(String username, String mobile, String password) {
			this.username = username;
			this.mobile = mobile;
			this.password = password;
		}
	}

	final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	final Map<String, String> otps = new ConcurrentHashMap<String, String>();
	final Map<String, Double> pins = new ConcurrentHashMap<String, Double>();
	final Set<String> refetch = ConcurrentHashMap.newKeySet();
	final SecureRandom random = new SecureRandom();
	HttpServer http;
	OperatorSip sip;

	/** How long a called number rings before it answers. */
	public volatile long answerDelayMillis = 300;

	public static Operator start() throws Exception {
		Operator operator = new Operator();
		operator.http = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
		operator.http.createContext("/service/rest/v1/subscriber/", operator::api);
		operator.http.createContext("/balance", operator::balance);
		operator.http.start();
		operator.sip = new OperatorSip(operator);
		return operator;
	}

	public void stop() {
		http.stop(0);
		sip.stop();
	}

	/** host:port of the SIP side, for AppConfig.serverAddress. */
	public String sipAddress() {
		return HOST + ":" + sip.port;
	}

	/** For AppConfig.apiBaseUrl. */
	public String apiBaseUrl() {
		return "http://" + HOST + ":" + http.getAddress().getPort() + "/service/rest/v1/";
	}

	public String balanceUrl() {
		return "http://" + HOST + ":" + http.getAddress().getPort() + "/balance?";
	}

	/** The code last sent by SMS to the number. */
	public String otpFor(String mobile) {
		return otps.get(mobile);
	}

	public Account account(String username) {
		return username == null ? null : accounts.get(username);
	}

	/** Pays into the account, as a payment of that type. */
	public void credit(String username, double amount, String type) {
		Account account = accounts.get(username);
		synchronized (account) {
			JSONObject payment = new JSONObject();
			put(payment, "Balance-Before-Payment", money(account.balance));
			put(payment, "Fund-added-Time", now());
			put(payment, "Amount-Added", money(amount));
			put(payment, "Payment-Type", type);
			account.payments.add(payment);
			account.balance += amount;
		}
	}

	public void addPin(String pin, double amount) {
		pins.put(pin, amount);
	}

	/** The account's next REGISTER is answered 521, so the app fetches its settings again. */
	public void requireRefetch(String username) {
		refetch.add(username);
	}

	/** The calls' RTP packets received so far. */
	public int rtpPackets() {
		return sip.rtpPackets.get();
	}

	/** The DTMF digits received by SIP INFO, in order. */
	public List<String> dtmf() {
		return sip.dtmf;
	}

	/** The calls under way (ringing or answered). */
	public int activeCalls() {
		return sip.calls.size();
	}

	/** The operator hangs up every answered call (BYE). */
	public void hangUp() {
		sip.hangUp();
	}

	static String money(double amount) {
		return String.format("%.2f", amount);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static void put(JSONObject object, String key, Object value) {
		try {
			object.put(key, value);
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	static JSONObject answer(String code, String status, String message) {
		JSONObject answer = new JSONObject();
		put(answer, "code", code);
		put(answer, "status", status);
		put(answer, "message", message);
		return answer;
	}

	static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	void api(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> p = params(exchange);
		JSONObject answer;
		try {
			switch (path.substring(path.lastIndexOf('/') + 1)) {
			case "otprequest": answer = otpRequest(p.get("mobileNo")); break;
			case "otpverify": answer = otpVerify(p.get("mobileNo"), p.get("otpValue")); break;
			case "checkrates": answer = checkRates(p.get("subscriberId"), p.get("countrycode")); break;
			case "transferamount": answer = transfer(p); break;
			case "rechargepin": answer = recharge(p); break;
			case "changepassword": answer = changePassword(p); break;
			case "transferhistory": answer = history(p, true); break;
			case "paymenthistory": answer = history(p, false); break;
			default: answer = answer("404", "failure", "Unknown request");
			}
		} catch (Exception ex) {
			answer = answer("500", "failure", "Server Error");
		}
		reply(exchange, answer.toString());
	}

	JSONObject otpRequest(String mobile) {
		if (mobile == null || !mobile.matches("\\d{7,15}")) {
			return answer("400", "failure", "Invalid Mobile Number");
		}
		String otp = String.format("%06d", random.nextInt(1000000));
		otps.put(mobile, otp);
		System.out.println("SMS to " + mobile + ": Your verification code is R-" + otp);
		return answer("200", "success", "OTP sent to " + mobile);
	}

	JSONObject otpVerify(String mobile, String otp) {
		if (mobile == null || otp == null || !otp.equals(otps.get(mobile))) {
			return answer("401", "failure", "Invalid OTP");
		}
		otps.remove(mobile);
		Account account = accounts.computeIfAbsent("OTP" + mobile,
				username -> new Account(username, mobile, String.format("%08d", random.nextInt(100000000))));
		JSONObject answer = answer("200", "success", "OTP Verified");
		JSONObject data = new JSONObject();
		put(data, "username", account.username);
		put(data, "password", account.password);
		put(data, "mobileNo", account.mobile);
		put(answer, "data", data);
		return answer;
	}

	/** The account, when the password is its own. */
	Account login(String username, String password) {
		Account account = account(username);
		return account != null && account.password.equals(password) ? account : null;
	}

	JSONObject checkRates(String subscriber, String countryCode) throws IOException {
		JSONArray records = new JSONArray();
		if (account(subscriber) != null) {
			for (String line : Files.readAllLines(Paths.get(DATA + "rates.csv"))) {
				String[] fields = line.split(",");
				if (fields[0].equals(countryCode)) {
					JSONObject rate = new JSONObject();
					put(rate, "CountryName", fields[1]);
					put(rate, "Rate", fields[2]);
					records.put(rate);
				}
			}
		}
		JSONObject answer = records.length() > 0 ? answer("200", "success", "Rates")
				: answer("404", "failure", "No Details Found");
		put(answer, "records", records);
		return answer;
	}

	JSONObject transfer(Map<String, String> p) {
		Account from = login(p.get("subscriberId"), p.get("subscriberPwd"));
		if (from == null) {
			return answer("401", "failure", "INVALID USER");
		}
		double amount;
		try {
			amount = Double.parseDouble(p.get("amount"));
		} catch (Exception ex) {
			amount = 0;
		}
		if (amount <= 0) {
			return answer("400", "failure", "Negative / 0 Value is  not allowed");
		}
		if (from.username.equals(p.get("to"))) {
			return answer("400", "failure", "You are trying to transfer the amount  yourself");
		}
		Account to = account(p.get("to"));
		if (to == null) {
			return answer("404", "failure", "Account Doesn't has MasterPin");
		}
		synchronized (Operator.class) {
			if (from.balance < amount) {
				return answer("402", "failure", "Insufficient Balance In Master Pin");
			}
			from.balance -= amount;
			to.balance += amount;
			JSONObject record = new JSONObject();
			put(record, "From-Account", from.username);
			put(record, "To-Account", to.username);
			put(record, "Amount", money(amount));
			put(record, "Transferred-Date", now());
			from.transfers.add(record);
			to.transfers.add(record);
		}
		return answer("200", "success", "Amount Transferred Successfully");
	}

	JSONObject recharge(Map<String, String> p) {
		Account account = login(p.get("subscriberId"), p.get("subscriberPwd"));
		if (account == null) {
			return answer("401", "failure", "INVALID USER");
		}
		Double amount = p.get("pin") == null ? null : pins.remove(p.get("pin"));
		if (amount == null) {
			return answer("404", "failure", "Invalid Pin");
		}
		credit(account.username, amount, "Voucher");
		return answer("200", "success", "Recharged " + money(amount) + " Successfully");
	}

	JSONObject changePassword(Map<String, String> p) {
		Account account = login(p.get("subscriberId"), p.get("oldPassword"));
		String password = p.get("newPassword");
		if (account == null) {
			return answer("401", "failure", "Invalid Old Password");
		}
		if (password == null || password.length() < 8 || !password.equals(p.get("rePassword"))) {
			return answer("400", "failure", "Invalid New Password");
		}
		account.password = password;
		return answer("200", "success", "Password Changed Successfully");
	}

	JSONObject history(Map<String, String> p, boolean transfers) {
		Account account = login(p.get("subscriberId"), p.get("subscriberPwd"));
		if (account == null) {
			return answer("401", "failure", "INVALID USER");
		}
		String from = p.get("fromdate"), to = p.get("todate");
		JSONArray records = new JSONArray();
		synchronized (account) {
			for (JSONObject record : transfers ? account.transfers : account.payments) {
				String date = record.optString(transfers ? "Transferred-Date" : "Fund-added-Time");
				if (date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
					records.put(record);
				}
			}
		}
		if (records.length() == 0) {
			return answer("404", "failure", "No Record Found");
		}
		JSONObject answer = answer("200", "success", "History");
		put(answer, "records", records);
		return answer;
	}

	/** key= base64 of {code:..,pin:'user',password:'..'}; answers the balance, base64. */
	void balance(HttpExchange exchange) throws IOException {
		String text = "Invalid Account";
		try {
			JSONObject key = new JSONObject(new String(Base64.getMimeDecoder().decode(params(exchange).get("key"))));
			Account account = login(key.getString("pin"), key.getString("password"));
			if (account != null) {
				text = Base64.getEncoder().encodeToString(money(account.balance).getBytes());
			}
		} catch (Exception ex) {
			// an unreadable key gets the refusal
		}
		reply(exchange, text);
	}

	public static void main(String[] args) throws Exception {
		Operator operator = start();
		System.out.println("operator SIP " + operator.sipAddress() + ", API " + operator.apiBaseUrl());
		Thread.currentThread().join();
	}
}
