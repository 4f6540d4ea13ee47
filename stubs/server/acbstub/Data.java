// Stand-in for the remote servers: reads the data set, plain tab-separated files with a header
// line, afresh on every request so that a test or a try can change them while the app runs.
package acbstub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Data {

    private final File dir;

    Data(File dir) {
        this.dir = dir;
    }

    File file(String name) {
        return new File(dir, name);
    }

    /** The rows of a table, each a map from column name to value; none when the file is absent. */
    List<Map<String, String>> table(String name) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        File file = file(name);
        if (!file.exists()) {
            return rows;
        }
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        String[] columns = lines.get(0).split("\t");
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] values = line.split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) {
                row.put(columns[i], i < values.length ? values[i] : "");
            }
            rows.add(row);
        }
        return rows;
    }

    /** The rows whose column has the value. */
    List<Map<String, String>> rows(String name, String column, String value) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : table(name)) {
            if (value != null && value.equalsIgnoreCase(row.get(column))) {
                rows.add(row);
            }
        }
        return rows;
    }

    Map<String, String> row(String name, String column, String value) throws Exception {
        List<Map<String, String>> rows = rows(name, column, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * A date of the data set: "now", or "now" plus or minus hours ("now-1h", "now+48h"), so that
     * games stay live or to come whatever the day.
     */
    static Date date(String value) {
        long now = System.currentTimeMillis();
        if (value.startsWith("now")) {
            String offset = value.substring(3).replace("h", "");
            return new Date(now + (offset.isEmpty() ? 0 : Long.parseLong(offset.replace("+", "")) * 3600_000L));
        }
        throw new IllegalArgumentException(value);
    }
}
