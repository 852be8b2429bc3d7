// Stand-in: the translation engine behind ML Kit's on-device translator and the web translation
// API. No served package translates Korean <-> English, so both translate word by word with the
// one small glossary file glossary.txt (stubs/resources); unknown words pass through.
package glossary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Glossary {
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}']+");
    private static Map<String, String> koToEn, enToKo;

    private Glossary() {
    }

    /** True for the codes that name Korean ("ko", "kor"); every other code is taken as English. */
    private static boolean isKorean(String lang) {
        return lang.toLowerCase(Locale.ROOT).startsWith("ko");
    }

    public static synchronized String translate(String text, String from, String to) {
        if (koToEn == null) {
            load();
        }
        if (isKorean(from) == isKorean(to)) {
            return text;
        }
        Map<String, String> words = isKorean(from) ? koToEn : enToKo;
        Matcher m = WORD.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String word = words.get(m.group().toLowerCase(Locale.ROOT));
            m.appendReplacement(out, Matcher.quoteReplacement(word != null ? word : m.group()));
        }
        return m.appendTail(out).toString();
    }

    private static void load() {
        koToEn = new HashMap<>();
        enToKo = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Glossary.class.getResourceAsStream("/glossary.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] pair = line.split("\t");
                if (pair.length == 2 && !line.startsWith("#")) {
                    koToEn.put(pair[0], pair[1]);
                    enToKo.put(pair[1].toLowerCase(Locale.ROOT), pair[0]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("glossary.txt unreadable", e);
        }
    }
}
