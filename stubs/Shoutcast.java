// Stand-in for the stations' Shoutcast-like stream server, which can't be reached here.
// Run: java stubs/Shoutcast.java PORT SONGS_FILE [SECONDS]
// SONGS_FILE holds "ID=Artist - Song" lines, one per station, read again on each request.
// GET /ID/stream sends SECONDS (default 3600) of PCM WAV audio, its exact length in the header,
// then closes; GET /ID/stats?sid=1&json=1 answers {"songtitle": "..."}; anything else is a 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

public class Shoutcast {
    static final int TAXA = 8000; // amostras por segundo, mono, 16 bits

    public static void main(String[] args) throws IOException {
        int porta = Integer.parseInt(args[0]);
        Path musicas = Path.of(args[1]);
        long segundos = args.length > 2 ? Long.parseLong(args[2]) : 3600;
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
        servidor.setExecutor(Executors.newCachedThreadPool()); // um stream não segura os outros
        servidor.createContext("/", t -> {
            try {
                String[] partes = t.getRequestURI().getPath().split("/"); // "", id, stream|stats
                String musica = partes.length == 3 ? musica(musicas, partes[1]) : null;
                if (musica != null && partes[2].equals("stats")) {
                    responder(t, "application/json", ("{\"songtitle\": \""
                        + musica.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                        .getBytes(StandardCharsets.UTF_8));
                } else if (musica != null && partes[2].equals("stream")) {
                    stream(t, segundos);
                } else {
                    t.sendResponseHeaders(404, -1);
                }
            } catch (IOException e) {
                // o ouvinte desligou no meio
            } finally {
                t.close();
            }
        });
        servidor.start();
        System.out.println("Shoutcast stand-in on http://localhost:" + porta);
    }

    /** A música da estação no arquivo, ou null para estação desconhecida. */
    static String musica(Path arquivo, String id) throws IOException {
        for (String linha : Files.readAllLines(arquivo, StandardCharsets.UTF_8)) {
            if (linha.startsWith(id + "=")) return linha.substring(id.length() + 1).trim();
        }
        return null;
    }

    static void responder(HttpExchange t, String tipo, byte[] corpo) throws IOException {
        t.getResponseHeaders().set("Content-Type", tipo);
        t.sendResponseHeaders(200, corpo.length);
        t.getResponseBody().write(corpo);
    }

    /** WAV com o tamanho exato no cabeçalho: um lá (440 Hz) baixinho, segundo a segundo. */
    static void stream(HttpExchange t, long segundos) throws IOException {
        ByteBuffer segundo = ByteBuffer.allocate(TAXA * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < TAXA; i++) {
            segundo.putShort((short) (2000 * Math.sin(2 * Math.PI * 440 * i / TAXA)));
        }
        long dados = segundos * TAXA * 2;
        ByteBuffer cab = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        cab.put("RIFF".getBytes()).putInt((int) (36 + dados)).put("WAVEfmt ".getBytes())
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(TAXA).putInt(TAXA * 2)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt((int) dados);
        t.getResponseHeaders().set("Content-Type", "audio/wav");
        t.sendResponseHeaders(200, 44 + dados);
        OutputStream saida = t.getResponseBody();
        saida.write(cab.array());
        for (long s = 0; s < segundos; s++) saida.write(segundo.array());
    }
}
