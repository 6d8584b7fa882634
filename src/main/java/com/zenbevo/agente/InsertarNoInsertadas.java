/*
 * Collects the text that follows each ORIGINAL: marker in a directory's log files and groups it by
 * the clock id read from a preceding RELOJ: line. Insertar looks up the log directory and file
 * name for a station in the database and closes the connection. It then hands both to procesar,
 * which scans every file whose name contains that name and stores each marked line in the static
 * map. procesar deletes each file it read without error. getHmRegistracion returns the map filled
 * by the latest procesar call, so it is only meaningful after that call.
 */
package com.zenbevo.agente;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Vector;

public class InsertarNoInsertadas {

    /**
     * Values keep the ORIGINAL: texts in the order they were read. The map is replaced with an
     * empty one at the start of each procesar call, so results from an earlier call are lost.
     */
    private static HashMap<Long, Vector<String>> hmRegistracion;

    /**
     * Returns false when the directory is missing or cannot be listed. Otherwise it returns true
     * only if at least one line was collected across all matching files.
     */
    public static boolean procesar(String sDirectorio, String sNombreLog)
    {
        hmRegistracion = new HashMap<Long, Vector<String>>();

        File dir = new File(sDirectorio);
        if (!dir.exists())
            return false;

        String vFicheros[];
        vFicheros = dir.list();

        if (vFicheros == null)
            return false;

        String sNombreLogEsperado = sNombreLog;
        String sFileName = "";
        Vector<String> vec = null;

        boolean cerroAppenders = false;

        for (int x = 0; x < vFicheros.length; x++) {

            sFileName = vFicheros[x];

            // This is a substring match: with the name fichadasNoInsertadas_log.txt, a file named
            // fichadasNoInsertadas_log.txt.1 also matches, as does one with extra text before the
            // name.
            if (sFileName.indexOf(sNombreLogEsperado) != -1) //AGREGAR ACA LA EXP REGULAR PARA VALIDAR NOMBRE
            {
                // Becomes false if opening or reading fails, including a clock id that is not a
                // number. Such a file is kept on disk, while any lines it already yielded stay in
                // the map.
                boolean renombrar = true;

                try (InputStream fis = new FileInputStream(sDirectorio + File.separator + sFileName);
                        BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {

                    String linea;
                    int pos;
                    boolean tablaRegistracion = false;
                    Long idReloj = null;

                    while ((linea = br.readLine()) != null)   {

                        // The check ignores case. A block opens only after some line mentions
                        // REGISTRACION, and it stays open until a --- line.
                        if (linea.toUpperCase().indexOf("REGISTRACION") >= 0) {

                            tablaRegistracion = true;

                        }

                        if (linea.toUpperCase().indexOf("RELOJ:") >= 0) {

                            // Example: for "Reloj: 42 ", pos lands just past the colon and idReloj
                            // becomes 42. A non-numeric tail throws NumberFormatException, which
                            // aborts the whole file.
                            pos = linea.toUpperCase().indexOf("RELOJ:") + 6;
                            String sIdReloj = linea.substring(pos, linea.length()).trim();
                            idReloj = Long.valueOf(sIdReloj);

                        }

                        // Needs ORIGINAL: somewhere after the first character (index > 0), a known
                        // clock id and an open REGISTRACION block. For example, "x Original: ABC"
                        // adds "ABC" under the current id.
                        if (linea.toUpperCase().indexOf("ORIGINAL:") > 0 && idReloj != null && tablaRegistracion) {

                            boolean encontro = false;
                            vec = new Vector<String>();

                            // A repeated id reuses its existing list, so lines from several blocks
                            // or files append to it; only a new list is put into the map.
                            if (tablaRegistracion && hmRegistracion.get(idReloj) != null){

                                encontro = true;
                                vec = hmRegistracion.get(idReloj);

                            }

                            pos = linea.toUpperCase().indexOf("ORIGINAL:") + 9;
                            String linea2 = linea.substring(pos, linea.length()).trim();
                            vec.add(linea2);

                            if (!encontro)
                                hmRegistracion.put(idReloj, vec);
                        }

                        //SEGMENTO
                        if (linea.indexOf("---") >= 0) {

                            // A line containing --- ends the block. Both the flag and the id
                            // reset, so ORIGINAL: lines are ignored until REGISTRACION and RELOJ:
                            // appear again.
                            tablaRegistracion = false;
                            idReloj = null;

                        }
                    }

                    try {

                        br.close();

                    } catch (Exception e) { }

                } catch (Exception e) {

                    renombrar = false;

                }

                // Reached only after a full read with no exception. Deleting the file keeps its
                // lines from being collected twice.
                if (renombrar) {

                    File f1 = new File(sDirectorio + File.separator + sFileName);
                    f1.delete();

                }
            }
        }

        if (cerroAppenders) {  //reabro los loggins
            Log.initFichadasNoInsertadas(sDirectorio, sNombreLog);
        }
        if (hmRegistracion != null && hmRegistracion.size() > 0)
            return true;
        else
            return false;
    }

    public static boolean Insertar(long id_agente, String estacion) {

        Connection conn = AgenteServer.getConexionDB().getConexion();

        PreparedStatement p = null;
        ResultSet rs = null;
        String sDirectorio = null;
        String noInsertadasLog = null;

        try {
            p = conn.prepareStatement(DbQuerys.OBTENER_AGENTE_NO_INSERTADAS);
            p.setString(1, estacion);
            rs = p.executeQuery();

            // Only the first row is used. With no row, both values stay null and the defaults
            // below apply.
            if (rs.next()) {
                sDirectorio = rs.getString("DIRECTORIO_LOG");
                noInsertadasLog = rs.getString("NO_INSERTADAS_LOG");
            }
            rs.close();
            p.close();
        } catch (Exception e1) {
            try { conn.close(); } catch (Exception e) { }
            // A failed query returns false without scanning any directory.
            return false;
        }
        try { conn.close(); } catch (Exception e) { }

        // A null or empty directory falls back to the working directory "."; a null or empty file
        // name falls back to Log's default name.
        return procesar(sDirectorio != null && !"".equals(sDirectorio) ? sDirectorio : ".", noInsertadasLog != null && !"".equals(noInsertadasLog) ? noInsertadasLog : Log.nombreArchivoFichadasNoInsertadasLog);
    }

    public static HashMap<Long, Vector<String>> getHmRegistracion() {
        return hmRegistracion;
    }
}
