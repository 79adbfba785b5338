/*
 * Builds a complete SDP description for a data-channel-only connection by merging ICE candidates
 * into an offer. `batch` splits the offer into a header and its m= sections. It adds each
 * candidate to the section chosen by mid or index, then rejoins everything with CRLF and one
 * end-of-candidates line per section. It throws `IOException` for oversize input, non-application
 * media, malformed or relay candidates, unmatched sections, no candidates at all, or an oversize
 * result.
 */
package home.thuis.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class DirectSdp {
    /**
     * `line` is the attribute value without the "a=" prefix; `index` is used only when `mid` is
     * null.
     */
    static final class Candidate {
        final String line; final String mid; final int index;
        Candidate(String line, String mid, int index) { this.line = line; this.mid = mid; this.index = index; }
    }

    // Merges the given candidates into their matching m= sections and marks every section as complete.
    static String batch(String offer, List<Candidate> candidates) throws IOException {
        if (offer == null || offer.length() > 20_000 || candidates.size() > 64) throw new IOException("Invalid direct description.");
        // Lines before the first m= go to the header; each m= line opens a new section that the
        // following lines join.
        List<List<String>> sections = new ArrayList<>(); List<String> header = new ArrayList<>(); List<String> current = header;
        // Normalises CRLF and bare CR to LF so any line ending splits the same way; empty lines
        // are skipped.
        for (String line : offer.replace("\r\n", "\n").replace("\r", "\n").split("\n")) {
            if (line.isEmpty()) continue;
            if (line.startsWith("m=")) {
                if (!line.startsWith("m=application ")) throw new IOException("Only direct data channels are permitted.");
                current = new ArrayList<>(); sections.add(current);
            }
            // Existing end-of-candidates markers are dropped and written back once per section at
            // the end.
            if (!line.equals("a=end-of-candidates")) current.add(line);
        }
        for (Candidate candidate : candidates) {
            // Line breaks are refused because they would add extra SDP lines to the output.
            if (candidate.line == null || !candidate.line.startsWith("candidate:") || candidate.line.length() > 2_048
                || candidate.line.indexOf('\r') >= 0 || candidate.line.indexOf('\n') >= 0 || candidate.line.contains(" typ relay"))
                throw new IOException("Invalid direct candidate.");
            int index = -1;
            if (candidate.mid != null) {
                // Matches an exact attribute; for example, mid "0" selects the section containing
                // "a=mid:0".
                for (int i = 0; i < sections.size(); i++) if (sections.get(i).contains("a=mid:" + candidate.mid)) { index = i; break; }
            } else index = candidate.index;
            // An unknown mid leaves `index` at -1 and fails here, as does an out-of-range index.
            if (index < 0 || index >= sections.size()) throw new IOException("Direct candidate has no matching section.");
            String line = "a=" + candidate.line;
            // A candidate already in the section is not added twice.
            if (!sections.get(index).contains(line)) sections.get(index).add(line);
        }
        List<String> out = new ArrayList<>(); out.addAll(header); int usable = 0;
        for (List<String> section : sections) {
            // Counts candidates from the offer as well as merged ones, so an offer that already
            // has candidates passes with an empty list.
            for (String line : section) if (line.startsWith("a=candidate:")) usable++;
            out.addAll(section); out.add("a=end-of-candidates");
        }
        if (usable == 0) throw new IOException("No usable direct network addresses are ready yet.");
        // Output uses CRLF with a trailing CRLF and is checked again, since merging can push it
        // past the limit.
        String result = String.join("\r\n", out) + "\r\n";
        if (result.length() > 20_000) throw new IOException("Direct description is too large.");
        return result;
    }
}
