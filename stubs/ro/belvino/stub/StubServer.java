// Stand-in for the update server: key exchange, encrypted requests and its own catalog archive, on 127.0.0.1.
package ro.belvino.stub;

import com.android.vending.billing.StoreBillingService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serveste POST /legislativ/api-s/ (a=1 schimb de chei, a=2 cerere criptata, s=sesiunea) si
 * GET /legislativ/f/&lt;nume&gt; (arhiva criptata pentru o sesiune).
 */
public final class StubServer {
	/** Parametrii Diffie-Hellman ai clientului. */
	static final BigInteger P = new BigInteger("149256378660728344414207456866018154905735214666894590385565894768054760319863539534211863092128757026960420999075458919391563769054414662032327670288673386966637644391083409046607621168163798900719969781366447551634187577669744185023920034260532576322627874122680318890322876356065393624083309987369486031183");
	static final BigInteger G = new BigInteger("63651672060373852759867323486813144135741731486445757426667602812550007195594474862361829179419651527312284450263874850557898942995858478857364271535371208952990261694083917829105250206717192316939613666378089930141052845964122248402452116586320529759799658226897421995061156413196999859799832450529786064919");
	/** Versiunea catalogului; un client cu aceasta versiune este la zi. */
	public static final int VERSION = 1;
	/** Id-ul arhivei oferite. */
	public static final int FILE_ID = 1;

	/** id, tip (k.e: 1 lege, 5 ordonanta de urgenta, 9 cod), numar, an, titlu, subtitlu, nume. */
	static final Object[][] DOCS = {
		{1, 1, 12, 2021, "Legea nr. 12/2021", "privind ocrotirea bibliotecilor școlare", "Legea 12/2021"},
		{2, 5, 7, 2019, "Ordonanța de urgență nr. 7/2019", "pentru organizarea târgurilor de toamnă", "OUG 7/2019"},
		{3, 9, 1, 2015, "Codul grădinarului", "aprobat prin Legea nr. 3/2015", "Codul grădinarului"},
		{4, 3, 55, 2022, "Hotărârea nr. 55/2022", "privind cadastrul livezilor", "HG 55/2022"},
	};
	/** Documentele care se descarca doar cu un cont. */
	static final Set<Integer> ACCOUNT_ONLY = new HashSet<>(Arrays.asList(2));
	/** Documentele cu plata: id-ul documentului si produsul (sku) care il deblocheaza, cu pretul. */
	static final Object[][] PAID = {{4, "hg_55_2022", "9,99 lei"}};
	/** Conturile serverului: e-mail si parola. */
	static final Map<String, String> ACCOUNTS = Map.of("ana@exemplu.ro", "parola-lunga");

	/** Pentru fiecare document: capitolul, apoi textele articolelor lui. */
	static final String[][] ARTICLES = {
		{"Capitolul I - Dispoziții generale", "Bibliotecile școlare sunt ocrotite de stat.", "Împrumutul cărților este gratuit pentru elevi."},
		{"Capitolul I - Târgurile", "Târgurile de toamnă se țin în fiecare județ.", "Primăriile stabilesc locul și durata târgului."},
		{"Titlul I - Grădinile", "Orice grădinar își îngrijește straturile.", "Semănatul se face în lunile martie și aprilie."},
		{"Capitolul I - Livezile", "Fiecare livadă se înscrie în cadastru.", "Înscrierea se face la primărie."},
	};

	private final HttpServer http;
	private final KeyPair rsa;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, byte[]> sessions = new ConcurrentHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** Documentele cerute ("di") de fiecare sesiune; o actualizare fara ele primeste doar catalogul. */
	private final Map<String, Set<Integer>> selections = new ConcurrentHashMap<>();
	/** Daca sesiunea primeste si catalogul: doar un client cu o versiune mai veche. */
	private final Map<String, Boolean> catalogs = new ConcurrentHashMap<>();
	/** Sesiunile autentificate cu un cont; id-ul sesiunii autentificate este si token-ul ei ("t", apoi "lt"). */
	private final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
	/** Achizitiile inregistrate la gWS: campurile sku, sig, token si o ale fiecareia. */
	public final List<Map<String, String>> purchases = new CopyOnWriteArrayList<>();

	private StubServer(int port) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		rsa = kpg.generateKeyPair();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/legislativ/api-s/", this::api);
		http.createContext("/legislativ/f/", this::file);
		http.createContext("/legislativ/gWS/", this::register);
		http.start();
	}

	public static StubServer start() throws Exception {
		return new StubServer(0);
	}

	/** Adresa de baza, valoarea pentru legi.server. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/legislativ/";
	}

	/** Cheia publica RSA, X.509 in Base64: valoarea pentru legi.server.key. */
	public String publicKey() {
		return Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded());
	}

	public void stop() {
		http.stop(0);
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/**
	 * Inregistrarea unei achizitii (ServerRequestTask): o pastreaza, iar documentul ei devine disponibil,
	 * doar daca semnatura ei se potriveste.
	 */
	private void register(HttpExchange ex) throws IOException {
		Map<String, String> purchase = form(ex);
		if (signed(purchase)) {
			purchases.add(purchase);
		}
		send(ex, "OK".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Datele achizitiei le da magazinul dupa token-ul ei; "sig" (Base64) trebuie sa fie semnatura lor
	 * cu cheia magazinului, iar produsul lor ("productId") sa fie "sku".
	 */
	private static boolean signed(Map<String, String> purchase) {
		String data = StoreBillingService.purchaseData(purchase.get("token"));
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(StoreBillingService.publicKey());
			sig.update(data.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.getDecoder().decode(purchase.get("sig")))
					&& new JSONObject(data).getString("productId").equals(purchase.get("sku"));
		} catch (Exception e) {
			return false;
		}
	}

	private boolean purchased(String sku) {
		for (Map<String, String> purchase : purchases) {
			if (sku.equals(purchase.get("sku"))) {
				return true;
			}
		}
		return false;
	}

	private void api(HttpExchange ex) throws IOException {
		Map<String, String> form = form(ex);
		String reply;
		try {
			byte[] body = Base64.getDecoder().decode(form.get("b"));
			reply = ("1".equals(form.get("a")) ? keyExchange(body) : request(body, form.get("s"))).toString();
		} catch (Exception e) {
			reply = "{\"e\":4}";
		}
		send(ex, reply.getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] data = files.get(path.substring(path.lastIndexOf('/') + 1));
		if (null == data) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		send(ex, data);
	}

	private static void send(HttpExchange ex, byte[] data) throws IOException {
		ex.sendResponseHeaders(200, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	/** Cheia sesiunii: SHA-256 peste secretul DH; octetii 0..15 cheie AES, 16..31 cheie HMAC. */
	private JSONObject keyExchange(byte[] y) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
		kpg.initialize(new DHParameterSpec(P, G));
		KeyPair dh = kpg.generateKeyPair();
		KeyAgreement ka = KeyAgreement.getInstance("DH");
		ka.init(dh.getPrivate());
		ka.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(new BigInteger(1, y), P, G)), true);
		byte[] key = MessageDigest.getInstance("SHA-256").digest(ka.generateSecret());
		byte[] token = new byte[16];
		random.nextBytes(token);
		sessions.put(Base64.getEncoder().encodeToString(token), key);
		byte[] sid = encrypt(key, token);
		byte[] yk = ((DHPublicKey) dh.getPublic()).getY().toByteArray();
		if (yk[0] == 0) {
			yk = Arrays.copyOfRange(yk, 1, yk.length);
		}
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(rsa.getPrivate());
		sig.update(sid);
		sig.update(yk);
		Base64.Encoder b64 = Base64.getEncoder();
		return new JSONObject().put("sid", b64.encodeToString(sid)).put("yk", b64.encodeToString(yk))
				.put("sig", b64.encodeToString(sig.sign()));
	}

	/** Cererea si raspunsul: [HMAC-SHA1 (20 octeti) peste restul][iv (16)][AES-CBC]. */
	private JSONObject request(byte[] payload, String token) throws Exception {
		byte[] key = null == token ? null : sessions.get(token);
		if (null == key) {
			return new JSONObject().put("e", 2);
		}
		if (!MessageDigest.isEqual(Arrays.copyOf(payload, 20), mac(key, Arrays.copyOfRange(payload, 20, payload.length)))) {
			return new JSONObject().put("e", 4);
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(payload, 20, 16));
		JSONObject rq = new JSONObject(new String(cipher.doFinal(payload, 36, payload.length - 36), StandardCharsets.UTF_8));
		byte[] sealed = encrypt(key, reply(rq, key, token).toString().getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[20 + sealed.length];
		System.arraycopy(mac(key, sealed), 0, out, 0, 20);
		System.arraycopy(sealed, 0, out, 20, sealed.length);
		return new JSONObject().put("r", Base64.getEncoder().encodeToString(out));
	}

	/** Raspunsul pentru tipul cererii "r": 1 verificare, 2 autentificare, 3 fisier, 4 raport, 5 selectie. */
	private JSONObject reply(JSONObject rq, byte[] key, String token) throws Exception {
		switch (rq.getInt("r")) {
		case 1: {
			JSONArray di = rq.optJSONArray("di");
			if (null == di && rq.optInt("c") >= VERSION) {
				return new JSONObject().put("s", 3);
			}
			Set<Integer> selected = new HashSet<>();
			for (int i = 0; null != di && i < di.length(); i++) {
				selected.add(di.getInt(i));
			}
			JSONArray skipped = rq.optJSONArray("is");
			for (int i = 0; null != skipped && i < skipped.length(); i++) {
				selected.remove(skipped.getInt(i));
			}
			if (loggedIn.contains(rq.optString("lt"))) {
				loggedIn.add(token);
			}
			if (!loggedIn.contains(token) && !Collections.disjoint(selected, ACCOUNT_ONLY)) {
				return new JSONObject().put("s", 5);
			}
			JSONArray skus = new JSONArray();
			for (Object[] paid : PAID) {
				if (selected.contains(paid[0]) && !purchased((String) paid[1])) {
					Object[] doc = DOCS[(Integer) paid[0] - 1];
					skus.put(new JSONArray().put(paid[0]).put(paid[1]).put(doc[4]).put(doc[5]).put(paid[2]).put(token));
				}
			}
			if (skus.length() > 0) {
				return new JSONObject().put("s", 7).put("i", "<b>Acte cu plată</b>: se descarcă după achiziție.").put("sku", skus);
			}
			if (selected.isEmpty() && rq.optInt("c") >= VERSION) {
				return new JSONObject().put("s", 3);
			}
			selections.put(token, selected);
			catalogs.put(token, rq.optInt("c") < VERSION);
			int size = archive(selected, catalogs.get(token)).length;
			return new JSONObject().put("fid", FILE_ID).put("zs", 16 + (size / 16 + 1) * 16).put("bk", "stub");
		}
		case 2:
			return login(rq, token);
		case 3: {
			byte[] archive = archive(selections.getOrDefault(token, new HashSet<>()), catalogs.getOrDefault(token, true));
			byte[] data = encrypt(key, archive);
			byte[] name = new byte[12];
			random.nextBytes(name);
			String fileName = new BigInteger(1, name).toString(16) + ".z";
			files.put(fileName, data);
			return new JSONObject().put("u", url() + "f/" + fileName).put("zs", data.length).put("rs", 4 * archive.length)
					.put("h", Base64.getEncoder().encodeToString(mac(key, MessageDigest.getInstance("SHA-256").digest(data))));
		}
		case 4:
			// Un raport cu "ti" negativ (descarcare refuzata sau esuata) inchide sesiunea.
			return rq.optInt("ti") < 0 ? new JSONObject().put("s", 2) : new JSONObject();
		case 5:
			return new JSONObject();
		default:
			return new JSONObject().put("s", 1).put("e", "Cerere necunoscută");
		}
	}

	/** Autentificare cu e-mail si parola ("e", "p"): un cont cunoscut primeste "t", altfel r=1. */
	private JSONObject login(JSONObject rq, String token) throws Exception {
		if (rq.has("e") && rq.optString("p").equals(ACCOUNTS.get(rq.getString("e")))) {
			loggedIn.add(token);
			return new JSONObject().put("t", token);
		}
		return new JSONObject().put("r", 1).put("e", "E-mail sau parolă greșită");
	}

	/** iv urmat de AES-CBC cu primii 16 octeti ai cheii sesiunii. */
	private byte[] encrypt(byte[] key, byte[] data) throws Exception {
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
		byte[] ct = cipher.doFinal(data);
		byte[] out = Arrays.copyOf(iv, 16 + ct.length);
		System.arraycopy(ct, 0, out, 16, ct.length);
		return out;
	}

	private static byte[] mac(byte[] key, byte[] data) throws Exception {
		Mac hmac = Mac.getInstance("HmacSHA1");
		hmac.init(new SecretKeySpec(key, 16, 16, "HmacSHA1"));
		return hmac.doFinal(data);
	}

	/**
	 * Arhiva pentru DocumentStore.ImportTask: un zip de intrari gzip cu linii de valori JSON
	 * separate prin virgula. "1,mod,n[,document]" deschide un bloc de n randuri al caror prim
	 * camp este diferenta fata de id-ul randului anterior. Intrarea 0: documentele (mod 5: titlu,
	 * subtitlu, cheie, nume), cheile (mod 4: numar, (0 << 16) | (2030 - an) << 8 | tip, 0, ordine)
	 * si textele lor (mod 2), apoi versiunea "7,versiune,timp", daca catalog; apoi cate o intrare pe fiecare
	 * document din installs cu randurile lui (mod 1: parinte ca diferenta, nivel, text nume, text
	 * continut ca diferenta) si textele lor: capitolul, apoi fiecare articol (nivel 32, numit dupa
	 * numarul lui) cu textul intr-un rand copil (nivel 33). Id-urile raman aceleasi oricare ar fi installs.
	 */
	public static byte[] archive(Set<Integer> installs, boolean catalog) throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(zip);
		int textId = 0;
		List<String> texts = new ArrayList<>();
		StringBuilder sb = new StringBuilder("1,5," + DOCS.length + "\n");
		for (Object[] d : DOCS) {
			sb.append("1,").append(++textId).append(',').append(++textId).append(',').append(d[0]).append(',')
					.append(JSONObject.quote((String) d[6])).append('\n');
			texts.add((String) d[4]);
			texts.add((String) d[5]);
		}
		sb.append("1,4,").append(DOCS.length).append('\n');
		for (Object[] d : DOCS) {
			sb.append("1,").append(d[2]).append(',').append((2030 - (Integer) d[3]) << 8 | (Integer) d[1]).append(",0,0\n");
		}
		addTexts(sb, 1, texts);
		sb.append("7,").append(VERSION).append(',').append(System.currentTimeMillis() / 1000).append('\n');
		if (catalog) {
			addEntry(zos, "0.gz", sb);
		}
		int rowId = 0;
		for (int i = 0; i < DOCS.length; i++) {
			String[] articles = ARTICLES[i];
			if (!installs.contains((Integer) DOCS[i][0])) {
				rowId += 2 * articles.length - 1;
				textId += 2 * articles.length - 1;
				continue;
			}
			int chapter = ++rowId;
			int firstText = textId + 1;
			texts.clear();
			sb.setLength(0);
			sb.append("1,1,").append(2 * articles.length - 1).append(',').append(DOCS[i][0]).append('\n');
			sb.append(chapter).append(',').append(chapter).append(",1,").append(++textId).append(",null\n");
			texts.add(articles[0]);
			int lastContent = 0;
			for (int a = 1; a < articles.length; a++) {
				sb.append("1,").append(++rowId - chapter).append(",32,").append(++textId).append('\n');
				rowId++;
				sb.append("1,1,33,0,").append(++textId - lastContent).append('\n');
				lastContent = textId;
				texts.add(String.valueOf(a));
				texts.add(articles[a]);
			}
			addTexts(sb, firstText, texts);
			addEntry(zos, DOCS[i][0] + ".gz", sb);
		}
		zos.close();
		return zip.toByteArray();
	}

	private static void addTexts(StringBuilder sb, int firstId, List<String> texts) {
		sb.append("1,2,").append(texts.size()).append('\n');
		for (int i = 0; i < texts.size(); i++) {
			sb.append(i == 0 ? firstId : 1).append(',').append(JSONObject.quote(texts.get(i))).append('\n');
		}
	}

	private static void addEntry(ZipOutputStream zos, String name, StringBuilder lines) throws IOException {
		byte[] text = lines.toString().getBytes(StandardCharsets.UTF_8);
		zos.putNextEntry(new ZipEntry(name));
		GZIPOutputStream gz = new GZIPOutputStream(zos);
		gz.write(text);
		gz.finish();
		zos.closeEntry();
	}
}
