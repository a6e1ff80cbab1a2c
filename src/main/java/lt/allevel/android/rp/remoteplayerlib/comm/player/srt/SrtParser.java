package lt.allevel.android.rp.remoteplayerlib.comm.player.srt;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SubRip file: blocks of a number, a time line and one or more text lines, separated by
 * blank lines. Override tag groups such as {\an8\fs40} become the line's options and are taken out
 * of the text; any other markup stays.
 */
public class SrtParser {
    private static final Pattern TIME_PATTERN = Pattern.compile(
            "(\\d+):(\\d{2}):(\\d{2}),(\\d{3})\\s*-->\\s*(\\d+):(\\d{2}):(\\d{2}),(\\d{3})");
    private static final Pattern TAG_GROUP_PATTERN = Pattern.compile("\\{(\\\\[^}]*)\\}");
    // Leading letters name the option, the rest up to the next backslash is its value:
    // \fc&H00FFFF& gives "fc" and "&H00FFFF&".
    private static final Pattern TAG_PATTERN = Pattern.compile("\\\\([a-zA-Z]+)([^\\\\]*)");

    public SRTSub parse(File srtFile) {
        final String content;
        try {
            content = new String(Files.readAllBytes(srtFile.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new InvalidSRTSubException("Failed to read " + srtFile, e);
        }

        // A leading byte order mark is not part of the first block's number.
        final String[] fileLines = (content.startsWith("\uFEFF") ? content.substring(1) : content).split("\r?\n");
        final List<SRTLine> timedLines = new ArrayList<>();
        int i = 0;
        while (i < fileLines.length) {
            if (fileLines[i].trim().isEmpty()) {
                i++;
                continue;
            }

            final int id;
            try {
                id = Integer.parseInt(fileLines[i].trim());
            } catch (NumberFormatException e) {
                throw new InvalidSRTSubException("Line " + (i + 1) + ": expected a number: " + fileLines[i], e);
            }
            i++;

            if (i >= fileLines.length) {
                throw new InvalidSRTSubException("Line " + (i + 1) + ": expected a time line");
            }
            final SRTTime time = parseTime(fileLines[i], i + 1);
            i++;

            final List<String> textLines = new ArrayList<>();
            final Map<String, String> options = new LinkedHashMap<>();
            while (i < fileLines.length && !fileLines[i].trim().isEmpty()) {
                textLines.add(takeOptions(fileLines[i], options));
                i++;
            }
            if (textLines.isEmpty()) {
                throw new InvalidSRTSubException("Line " + (i + 1) + ": expected text for block " + id);
            }

            timedLines.add(new SRTLine(id, time, textLines, options));
        }

        return new SRTSub(timedLines);
    }

    private SRTTime parseTime(String line, int lineNumber) {
        final Matcher m = TIME_PATTERN.matcher(line.trim());
        if (!m.matches()) {
            throw new InvalidSRTSubException("Line " + lineNumber + ": expected a time line: " + line);
        }
        try {
            return new SRTTime(toTime(m, 1), toTime(m, 5));
        } catch (RuntimeException e) {
            throw new InvalidSRTSubException("Line " + lineNumber + ": invalid time: " + line, e);
        }
    }

    private LocalTime toTime(Matcher m, int group) {
        return LocalTime.of(
                Integer.parseInt(m.group(group)),
                Integer.parseInt(m.group(group + 1)),
                Integer.parseInt(m.group(group + 2)),
                Integer.parseInt(m.group(group + 3)) * 1_000_000);
    }

    /**
     * Puts the line's override tags into options and returns the line without their groups.
     */
    private String takeOptions(String line, Map<String, String> options) {
        final Matcher group = TAG_GROUP_PATTERN.matcher(line);
        while (group.find()) {
            final Matcher tag = TAG_PATTERN.matcher(group.group(1));
            while (tag.find()) {
                options.put(tag.group(1), tag.group(2));
            }
        }
        return TAG_GROUP_PATTERN.matcher(line).replaceAll("");
    }
}
