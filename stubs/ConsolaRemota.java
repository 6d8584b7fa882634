/*
 * Stand-in de la consola remota: un cliente RMI minimo que busca AgenteService,
 * llama al metodo de AgenteManager nombrado en la linea de comandos con los argumentos
 * que siguen (numeros, booleanos, textos, una lista separada por comas para un Vector)
 * e imprime la respuesta.
 *
 * Uso: java -cp target/agente-server.jar stubs/ConsolaRemota.java rmi://127.0.0.1:1099 metodo [arg ...]
 */
package stubs;

import java.lang.reflect.Method;
import java.rmi.Naming;
import java.util.Arrays;
import java.util.Vector;

import com.zenbevo.agente.AgenteManager;

public class ConsolaRemota {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Uso: ConsolaRemota rmi://HOST:PUERTO metodo [arg ...]");
			System.exit(2);
		}
		AgenteManager agente = (AgenteManager) Naming.lookup(args[0] + "/AgenteService");
		String[] valores = Arrays.copyOfRange(args, 2, args.length);
		for (Method m : AgenteManager.class.getMethods()) {
			if (m.getName().equals(args[1]) && m.getParameterCount() == valores.length) {
				Object[] parametros = new Object[valores.length];
				Class<?>[] tipos = m.getParameterTypes();
				for (int i = 0; i < valores.length; i++)
					parametros[i] = convertir(tipos[i], valores[i]);
				System.out.println(m.invoke(agente, parametros));
				return;
			}
		}
		System.out.println("No existe el metodo " + args[1] + " con " + valores.length + " argumentos");
		System.exit(2);
	}

	private static Object convertir(Class<?> tipo, String valor) {
		if (tipo == long.class)
			return Long.valueOf(valor);
		if (tipo == int.class)
			return Integer.valueOf(valor);
		if (tipo == boolean.class)
			return Boolean.valueOf(valor);
		if (tipo == Vector.class)
			return new Vector<String>(Arrays.asList(valor.split(",")));
		return valor;
	}
}
