package archivio;

// STAND-IN: sostituto del server di archivio dell'app (www.alberi-archivio.example), che non
// e' disponibile. Conserva i dati solo in memoria; usa soltanto com.sun.net.httpserver del JDK.
//
//   POST /android/esporta2.php  campo datiProgetto: record separati da "|", campi da "]"
//                               (10 campi, campo 2 = progetto); risposta "OK" oppure "error: ..."
//   POST /android/importa2.php  campi datiOpzionali, bloccoMinimo, numeroOrdine; risposta
//                               "NORECS;" | "NUMORD=dddd;<record>" | "TOTREC=dddd;<record>"
//
// Da riga di comando: java archivio.ServerArchivio [porta]   (127.0.0.1, porta 80 se omessa)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerArchivio {

	private static final Charset LATINO = StandardCharsets.ISO_8859_1;	// codifica del modulo e delle risposte
	private static final int BLOCCO_PREDEFINITO = 200000;				// se bloccoMinimo non e' leggibile

	private final HttpServer server;
	private final Map<String, List<String>> archivio = new LinkedHashMap<>();	// progetto -> record

	private ServerArchivio(int porta) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		server.createContext("/", this::gestisci);
	}

	/** Avvia un server su 127.0.0.1:porta e lo restituisce gia' in ascolto. */
	public static ServerArchivio avvia(int porta) throws IOException {
		ServerArchivio s = new ServerArchivio(porta);
		s.server.start();
		return s;
	}

	/** Ferma il server. */
	public void ferma() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int porta = (args.length > 0) ? Integer.parseInt(args[0]) : 80;
		avvia(porta);
		System.out.println("ServerArchivio in ascolto su 127.0.0.1:" + porta);
	}

	// ---- HTTP ----

	private void gestisci(HttpExchange ex) throws IOException {
		try {
			String percorso = ex.getRequestURI().getPath();
			boolean esporta = "/android/esporta2.php".equals(percorso);
			boolean importa = "/android/importa2.php".equals(percorso);
			if (!esporta && !importa) {
				rispondi(ex, 404, "error: pagina non trovata");
			} else if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
				rispondi(ex, 405, "error: metodo non ammesso");
			} else {
				Map<String, String> campi = leggiModulo(ex);
				if (esporta) rispondi(ex, 200, esporta(campi.get("datiProgetto")));
				else rispondi(ex, 200, importa(campi.get("datiOpzionali"),
						campi.get("bloccoMinimo"), campi.get("numeroOrdine")));
			}
		} finally {
			ex.close();
		}
	}

	// Corpo application/x-www-form-urlencoded; UrlEncodedFormEntity senza charset codifica in ISO-8859-1
	private static Map<String, String> leggiModulo(HttpExchange ex) throws IOException {
		Charset cs = LATINO;
		String tipo = ex.getRequestHeaders().getFirst("Content-Type");
		if (tipo != null) {
			for (String parte : tipo.split(";")) {
				parte = parte.trim();
				if (parte.toLowerCase().startsWith("charset=")) {
					try { cs = Charset.forName(parte.substring(8).replace("\"", "").trim()); }
					catch (IllegalArgumentException e) { cs = LATINO; }
				}
			}
		}
		byte[] corpo;
		try (InputStream in = ex.getRequestBody()) { corpo = in.readAllBytes(); }
		Map<String, String> campi = new HashMap<>();
		for (String coppia : new String(corpo, StandardCharsets.US_ASCII).split("&")) {
			if (coppia.isEmpty()) continue;
			int uguale = coppia.indexOf('=');
			String nome = (uguale < 0) ? coppia : coppia.substring(0, uguale);
			String valore = (uguale < 0) ? "" : coppia.substring(uguale + 1);
			campi.put(URLDecoder.decode(nome, cs), URLDecoder.decode(valore, cs));
		}
		return campi;
	}

	private static void rispondi(HttpExchange ex, int codice, String testo) throws IOException {
		byte[] b = testo.getBytes(LATINO);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
		ex.sendResponseHeaders(codice, b.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(b); }
	}

	// ---- esportazione: ogni invio contiene record interi, separati da "|" senza "|" finale ----

	private synchronized String esporta(String dati) {
		if (dati == null || dati.isEmpty()) return "error: dati mancanti";
		Map<String, List<String>> nuovi = new LinkedHashMap<>();
		for (String record : dati.split("\\|")) {
			if (record.isEmpty()) continue;
			String[] campo = (record + "]").split("\\]");
			if (campo.length != 10) return "error: record di " + campo.length + " campi invece di 10";
			nuovi.computeIfAbsent(campo[2], k -> new ArrayList<>()).add(record);
		}
		if (nuovi.isEmpty()) return "error: dati mancanti";
		for (Map.Entry<String, List<String>> e : nuovi.entrySet())
			archivio.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).addAll(e.getValue());
		return "OK";
	}

	// ---- importazione a blocchi: intestazione di 12 caratteri, poi record separati da "|" ----

	private synchronized String importa(String progetto, String blocco, String ordine) {
		List<String> record = (progetto == null) ? null : archivio.get(progetto);
		if (record == null || record.isEmpty()) return "NORECS;";
		int massimo = leggiIntero(blocco, BLOCCO_PREDEFINITO);
		int inizio = Math.max(0, leggiIntero(ordine, 0));
		StringBuilder sb = new StringBuilder();
		int i = inizio;
		while (i < record.size()) {
			String r = record.get(i);
			int lunghezza = sb.length() + (sb.length() > 0 ? 1 : 0) + r.length();
			if (i > inizio && lunghezza > massimo) break;	// almeno un record per blocco
			if (sb.length() > 0) sb.append('|');
			sb.append(r);
			i++;
		}
		if (i < record.size()) return String.format("NUMORD=%04d;", i) + sb;
		return String.format("TOTREC=%04d;", record.size()) + sb;
	}

	private static int leggiIntero(String s, int predefinito) {
		try { return Integer.parseInt(s.trim()); }
		catch (RuntimeException e) { return predefinito; }
	}
}
