/*
 * RelojSimulado: stand-in de un reloj de control de horario / accesos que habla el protocolo de reloj
 * por TCP (mensajes STX texto ETX + XOR, ACK 0x06 / NAK 0x21), tal como lo escribe y lee el Agente,
 * y a la vez del lado AT de un modem Hayes (eco, OK, ATD... -> CONNECT 9600, +++, ATH), para que un
 * socat pty delante suyo sirva de reloj por puerto serie y de linea de modem.
 *
 * Uso: java stubs/RelojSimulado.java <puerto> <id_fabrica> <digitos_tarjeta> [archivo_registraciones]
 * Por la entrada estandar (y en el archivo, una por linea):
 *   11 12345                    la tarjeta 12345 entra ahora (21 = sale)
 *   11 12345 2024-05-01 08:30   con fecha
 *   desfase N                   pone la hora del reloj N minutos corrida de la de la PC
 *   estado                      muestra el estado del reloj
 * Mensajes (R + id + operacion + datos, ver stubs/datos_ejemplo.sql): A y B inicializacion, D inicializacion W34,
 * 60 leer registraciones, 61 borrarlas, 10 fecha y hora, 41/40 habilitacion/inhabilitacion total, 32/33/34 alta,
 * baja y alta con perfil de tarjeta, 64 cacheo, 20 apagado, 21 reset, 22 modo por accesos, 71/89/70 programar, leer
 * y borrar sirenas, 50/51 perfiles, 90 numerar, 91 acceso, 92 lectura simultanea, 93 modo tarjeta y, con id *,
 * 80-83 alarma. Un mensaje para otro id no tiene respuesta; una operacion desconocida o con datos invalidos, NAK.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class RelojSimulado {
	static final int STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x21;
	static final DateTimeFormatter MMDDHHII = DateTimeFormatter.ofPattern("MMddHHmm");
	static final DateTimeFormatter DDMMHHII = DateTimeFormatter.ofPattern("ddMMHHmm");

	record Registracion(String comando, String tarjeta, LocalDateTime fecha) {}

	private final int puerto;
	private final int digitos;
	private String idFabrica;
	private ServerSocket servidor;
	private Thread hilo;
	private final Set<Socket> conexiones = Collections.synchronizedSet(new HashSet<Socket>());

	// Estado del reloj
	private Duration desfase = Duration.ZERO;
	private final List<Registracion> registraciones = new ArrayList<Registracion>();
	private int informadas = -1;	// cantidad informada en la inicializacion B: las que se envian al leer
	private int leidas = -1;		// enviadas en la ultima lectura: las que borra borrarRegistraciones
	private boolean todasHabilitadas = false;
	private final Set<String> tarjetas = new TreeSet<String>();
	private final Map<String, String> perfilesTarjeta = new TreeMap<String, String>();
	private final List<String> perfiles = new ArrayList<String>();
	private final List<String> sirenas = new ArrayList<String>();
	private final Map<String, String> ajustes = new TreeMap<String, String>();

	public RelojSimulado(int puerto, String idFabrica, int digitosTarjeta) {
		this.puerto = puerto;
		this.idFabrica = idFabrica;
		this.digitos = digitosTarjeta;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("Uso: java stubs/RelojSimulado.java <puerto> <id_fabrica> <digitos_tarjeta> [archivo_registraciones]");
			System.exit(1);
		}
		RelojSimulado reloj = new RelojSimulado(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
		reloj.iniciar();
		System.out.println("Reloj simulado " + args[1] + " escuchando en 127.0.0.1:" + args[0] + " (tarjetas de " + args[2] + " digitos)");
		if (args.length > 3) {
			try (BufferedReader br = new BufferedReader(new FileReader(args[3]))) {
				String l;
				while ((l = br.readLine()) != null)
					reloj.comando(l);
			}
		}
		System.out.println("Escriba '11 12345' (entra), '21 12345' (sale), 'desfase N' o 'estado'");
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String l;
		while ((l = br.readLine()) != null)
			reloj.comando(l);
		reloj.hilo.join();
	}

	public void iniciar() throws IOException {
		servidor = new ServerSocket(puerto, 5, InetAddress.getByName("127.0.0.1"));
		hilo = new Thread(() -> {
			while (!servidor.isClosed()) {
				try {
					Socket s = servidor.accept();
					conexiones.add(s);
					new Thread(() -> atender(s)).start();
				} catch (IOException e) {}
			}
		}, "RelojSimulado");
		hilo.start();
	}

	public void detener() {
		try {
			servidor.close();
		} catch (IOException e) {}
		synchronized (conexiones) {
			for (Socket s : conexiones)
				try { s.close(); } catch (IOException e) {}
		}
	}

	public synchronized int getCantidadRegistraciones() {
		return registraciones.size();
	}

	public synchronized void agregarRegistracion(String comando, String tarjeta, LocalDateTime fecha) {
		registraciones.add(new Registracion(comando, tarjeta, fecha.withSecond(0).withNano(0)));
		log("Registracion " + comando + " " + tarjeta + " " + fecha.withSecond(0).withNano(0) + " (" + registraciones.size() + " en el reloj)");
	}

	public synchronized LocalDateTime getFechaHora() {
		return LocalDateTime.now().plus(desfase);
	}

	public synchronized void desfasar(long minutos) {
		desfase = Duration.ofMinutes(minutos);
		log("Hora del reloj: " + getFechaHora().withNano(0));
	}

	public synchronized boolean tarjetaHabilitada(String tarjeta) {
		return todasHabilitadas || tarjetas.contains(tarjeta);
	}

	public synchronized List<String> getPerfiles() {
		return new ArrayList<String>(perfiles);
	}

	// Una linea de la entrada estandar o del archivo de registraciones
	synchronized void comando(String linea) {
		String[] t = linea.trim().split("\\s+");
		try {
			if (t[0].matches("\\d\\d") && t.length > 1)
				agregarRegistracion(t[0], t[1], t.length > 3 ? LocalDateTime.parse(t[2] + "T" + t[3]) : getFechaHora());
			else if (t[0].equals("desfase") && t.length > 1)
				desfasar(Long.parseLong(t[1]));
			else if (t[0].equals("estado"))
				log("Hora " + getFechaHora().withNano(0) + ", registraciones " + registraciones + ", todas habilitadas " + todasHabilitadas
						+ ", tarjetas " + tarjetas + " " + perfilesTarjeta + ", perfiles " + perfiles + ", sirenas " + sirenas + ", " + ajustes);
			else if (!t[0].isEmpty() && !t[0].startsWith("#"))
				log("No se entiende: " + linea);
		} catch (Exception e) {
			log("No se entiende: " + linea + " (" + e + ")");
		}
	}

	private void atender(Socket s) {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			Deque<byte[]> pendientes = new ArrayDeque<byte[]>();	// respuestas que esperan el ACK del agente
			StringBuilder linea = new StringBuilder();
			boolean conectado = false, eco = true;
			int b;
			while ((b = in.read()) != -1) {
				if (b == STX) {
					ByteArrayOutputStream m = new ByteArrayOutputStream();
					m.write(b);
					while ((b = in.read()) != -1 && b != ETX)
						m.write(b);
					if (b == -1)
						break;
					m.write(b);
					m.write(in.read());
					byte[] msg = m.toByteArray();
					String texto = new String(msg, 1, msg.length - 3, StandardCharsets.ISO_8859_1);
					List<byte[]> r = (msg[msg.length - 1] & 0xFF) == xor(msg) ? responder(texto) : List.of(new byte[] {NAK});
					log("< " + ver(texto) + (r.isEmpty() ? "  (otro reloj: sin respuesta)" : ""));
					pendientes.clear();
					for (int i = 0; i < r.size(); i++) {
						if (i < 2)
							enviar(out, r.get(i));
						else
							pendientes.add(r.get(i));
					}
				} else if (b == ACK) {
					if (!pendientes.isEmpty())
						enviar(out, pendientes.poll());
				} else if (conectado) {
					// En linea el modem solo mira el escape +++
					linea.append((char) b);
					if (linea.toString().endsWith("+++")) {
						conectado = false;
						linea.setLength(0);
						log("< +++");
						enviar(out, "\r\nOK\r\n".getBytes());
					}
				} else {
					// Modo comandos del modem
					if (eco)
						out.write(b);
					if (b == '\r') {
						String at = linea.toString().trim().toUpperCase();
						linea.setLength(0);
						if (at.startsWith("AT")) {
							log("< " + at);
							String r = "OK";
							if (at.startsWith("ATD")) {
								r = "CONNECT 9600";
								conectado = true;
							} else if (at.startsWith("ATE")) {
								eco = !at.startsWith("ATE0");
							}
							enviar(out, ("\r\n" + r + "\r\n").getBytes());
						}
					} else if (b != '\n') {
						linea.append((char) b);
					}
				}
			}
		} catch (IOException e) {
		} finally {
			conexiones.remove(s);
		}
	}

	// Contesta un mensaje: vacio (otro reloj), o ACK/NAK seguido de las respuestas (la primera va enseguida, cada otra tras un ACK)
	private synchronized List<byte[]> responder(String texto) {
		List<byte[]> r = new ArrayList<byte[]>();
		r.add(new byte[] {ACK});
		if (texto.length() < 3 || texto.charAt(0) != 'R')
			return List.of(new byte[] {NAK});
		String id = texto.substring(1, 2);
		if (!id.equals(idFabrica) && !id.equals("*"))
			return List.of();
		String resto = texto.substring(2);
		String op = Character.isDigit(resto.charAt(0)) && resto.length() > 1 ? resto.substring(0, 2) : resto.substring(0, 1);
		String p = resto.substring(op.length());
		LocalDateTime ahora = getFechaHora();
		try {
			switch (op) {
			case "A":	// inicializacion A: fecha y hora MMDDHHII (bytes 3-10), id (byte 15)
				r.add(mensaje("00" + ahora.format(MMDDHHII) + "0000" + idFabrica));
				break;
			case "B":	// inicializacion B: modo (byte 2), ultima registracion DDMMHHII (3-10), cantidad (11-15)
				informadas = registraciones.size();
				LocalDateTime ult = informadas > 0 ? registraciones.get(informadas - 1).fecha() : ahora;
				r.add(mensaje("00" + ult.format(DDMMHHII) + String.format("%05d", informadas)));
				break;
			case "D":	// inicializacion D (Chekin W34): estado y modo de tarjeta
				r.add(mensaje("000"));
				break;
			case "60":	// leer registraciones: una por ACK, tantas como se informaron en B
				leidas = informadas >= 0 ? Math.min(informadas, registraciones.size()) : registraciones.size();
				informadas = -1;
				for (Registracion g : registraciones.subList(0, leidas))
					r.add(mensaje(g.comando() + g.fecha().format(MMDDHHII) + tarjeta(g.tarjeta())));
				break;
			case "61":	// borrar registraciones: las ya leidas (todas si no hubo lectura)
				registraciones.subList(0, leidas >= 0 ? Math.min(leidas, registraciones.size()) : registraciones.size()).clear();
				leidas = -1;
				break;
			case "10":	// fecha y hora AAMMDD W HH II
				LocalDateTime f = LocalDateTime.of(2000 + Integer.parseInt(p.substring(0, 2)), Integer.parseInt(p.substring(2, 4)),
						Integer.parseInt(p.substring(4, 6)), Integer.parseInt(p.substring(7, 9)), Integer.parseInt(p.substring(9, 11)));
				desfase = Duration.between(LocalDateTime.now().withSecond(0).withNano(0), f);
				break;
			case "41":
				todasHabilitadas = true;
				break;
			case "40":
				todasHabilitadas = false;
				tarjetas.clear();
				break;
			case "32":
				tarjetas.add(p);
				break;
			case "33":
				tarjetas.remove(p);
				break;
			case "34":	// alta de tarjeta con sus dos perfiles
				tarjetas.add(p.substring(0, p.length() - 2));
				perfilesTarjeta.put(p.substring(0, p.length() - 2), p.substring(p.length() - 2));
				break;
			case "71":	// programar sirena: dia, rele (+4 baja), HH, MM, duracion
				int rele = Integer.parseInt(p.substring(1, 2)), hh = Integer.parseInt(p.substring(2, 4)), mm = Integer.parseInt(p.substring(4, 6));
				if (rele < 1 || hh > 23 || mm > 59 || sirenas.size() >= 32)
					return List.of(new byte[] {NAK});
				sirenas.add(p);
				break;
			case "89":	// leer sirenas: 32 respuestas
				for (int i = 0; i < 32; i++)
					r.add(mensaje(String.format("%-15s", i < sirenas.size() ? sirenas.get(i) : "").replace(' ', '0')));
				break;
			case "70":
				sirenas.clear();
				break;
			case "50":
				perfiles.clear();
				break;
			case "51":
				perfiles.add(ver(p));
				break;
			case "90":	// numerar: el reloj pasa a tener otro id
				idFabrica = p.substring(0, 1);
				break;
			case "64": case "20": case "21": case "22": case "91": case "92": case "93":
			case "80": case "81": case "82": case "83":
				ajustes.put(op, p);
				break;
			default:
				return List.of(new byte[] {NAK});
			}
		} catch (RuntimeException e) {
			return List.of(new byte[] {NAK});
		}
		return r;
	}

	private String tarjeta(String t) {
		String s = "0".repeat(Math.max(0, digitos - t.length())) + t;
		return s.substring(s.length() - digitos);
	}

	private static byte[] mensaje(String texto) {
		byte[] m = new byte[texto.length() + 3];
		m[0] = STX;
		System.arraycopy(texto.getBytes(StandardCharsets.ISO_8859_1), 0, m, 1, texto.length());
		m[m.length - 2] = ETX;
		m[m.length - 1] = (byte) xor(m);
		return m;
	}

	// XOR de todos los bytes menos el ultimo (el lugar del checksum)
	private static int xor(byte[] m) {
		int x = 0;
		for (int i = 0; i < m.length - 1; i++)
			x ^= m[i];
		return x & 0xFF;
	}

	private void enviar(OutputStream out, byte[] b) throws IOException {
		out.write(b);
		out.flush();
		if (b.length == 1)
			log(">   " + (b[0] == ACK ? "ACK" : "NAK"));
		else if (b[0] == STX)
			log(">   " + ver(new String(b, 1, b.length - 3, StandardCharsets.ISO_8859_1)));
		else
			log(">   " + new String(b).trim());
	}

	private static String ver(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
			sb.append(c >= 0x20 && c < 0x7F ? String.valueOf(c) : String.format("<%02X>", (int) c));
		return sb.toString();
	}

	private static void log(String s) {
		System.out.println(s);
	}
}
