// Stand-in for the file server (F = /RHSFileServer/api/v1/): multipart upload of every kind, download with previews scaled from the stored image, file info, folder lists with sort and paging, folder counts, renaming, properties, deletion and the tag dictionary (data.json "fileTags"); and the RHS API's emc/add-files, which puts files into the medical card's folder. Files live in memory.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class FileServer implements StandInServer.Area {

    static final String F = "/RHSFileServer/api/v1/";
    /** The kinds of FileCategory that file/save/{kind} takes. */
    static final Set<String> KINDS = new LinkedHashSet<>(Arrays.asList("avatar", "image", "audio", "video", "document"));
    /** The edge in pixels of a density preview at mdpi; hdpi and up are 1.5, 2, 3 and 4 times it. */
    static final int PREVIEW_EDGE = 64;
    static final Map<String, Double> DENSITIES = new HashMap<>();
    /** CreateDate and DeleteDate as the app parses them, in its time zone. */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    static {
        DENSITIES.put("mdpi", 1.0);
        DENSITIES.put("hdpi", 1.5);
        DENSITIES.put("xhdpi", 2.0);
        DENSITIES.put("xxhdpi", 3.0);
        DENSITIES.put("xxxhdpi", 4.0);
    }

    /** One stored file, in the keys of the app's FileInfo. */
    static final class StoredFile {
        final String name, extension, mimeType, kind;
        final LocalDateTime created = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        final long sequence, ownerId;
        final byte[] bytes;
        final List<Integer> tags = new ArrayList<>();
        final Map<String, String> properties = new LinkedHashMap<>();
        String originName;
        LocalDateTime deleted;

        StoredFile(String name, String originName, String mimeType, String kind, long sequence, long ownerId, byte[] bytes) {
            this.name = name;
            this.originName = originName;
            int dot = originName.lastIndexOf('.');
            this.extension = dot < 0 ? "" : originName.substring(dot + 1);
            this.mimeType = mimeType;
            this.kind = kind;
            this.sequence = sequence;
            this.ownerId = ownerId;
            this.bytes = bytes;
        }

        JsonObject info() {
            JsonObject json = new JsonObject();
            json.addProperty("Name", name);
            json.addProperty("OriginName", originName);
            json.addProperty("Extension", extension);
            json.addProperty("CreateDate", created.format(DATE));
            json.addProperty("TotalSize", bytes.length);
            json.addProperty("MimeType", mimeType);
            json.addProperty("DeleteDate", deleted == null ? null : deleted.format(DATE));
            json.addProperty("IsDeleted", deleted != null);
            JsonObject props = new JsonObject();
            properties.forEach(props::addProperty);
            json.add("Properties", props);
            JsonArray tagList = new JsonArray();
            tags.forEach(tagList::add);
            json.add("Tags", tagList);
            return json;
        }
    }

    private final StandInServer server;
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    /** Folder name to the names of its files, in the order they were added. */
    final Map<String, Set<String>> folders = new HashMap<>();
    /** The tag dictionary's Last-Modified: when this server started. */
    private final String tagsModified = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME);

    FileServer(StandInServer server) {
        this.server = server;
    }

    /** The medical card's folder of a profile, as the stand-in's emc/ answers FileFolder. */
    static String medicalCardFolder(StandInServer.Profile profile) {
        return "MedicalCard" + profile.id;
    }

    /** Puts existing files into a folder (the medical card's, or a consultation's). */
    void addToFolder(String folder, List<String> names) {
        for (String name : names) file(name);
        folders.computeIfAbsent(folder, f -> new LinkedHashSet<>()).addAll(names);
    }

    @Override
    public JsonElement route(StandInServer.Request r) throws IOException {
        if (r.method.equals("POST") && r.path.equals("/tmc/app/api/v1/emc/add-files")) {
            addToFolder(medicalCardFolder(server.session(r).profile), r.params.getOrDefault("FileNames", new ArrayList<>()));
            return null;
        }
        if (r.path.equals(F + "dictionary/tags") && r.method.equals("GET")) {
            return tags(r);
        }
        if (!r.path.startsWith(F + "file/")) return StandInServer.NOT_MINE;
        StandInServer.Session session = server.session(r);
        String route = r.path.substring((F + "file/").length());
        String[] parts = route.split("/");
        switch (r.method + " " + route) {
            case "POST files-info":
                return filesInfo(r.params.getOrDefault("FileNames", new ArrayList<>()), r.param("ShowDeleted").equalsIgnoreCase("true"));
            case "POST delete-files":
                for (String name : r.params.getOrDefault("FileNames", new ArrayList<>())) delete(name);
                return null;
            case "PUT set-display-name":
                return setDisplayName(r.param("FileName"), r.param("DisplayName"));
            default:
                break;
        }
        if (r.method.equals("POST") && parts.length == 2 && parts[0].equals("save")) {
            return save(r, session, parts[1]);
        }
        if (r.method.equals("GET") && parts.length == 3 && parts[0].equals("folder") && parts[2].equals("files")) {
            return folderFiles(r, parts[1]);
        }
        if (r.method.equals("GET") && parts.length == 4 && parts[0].equals("folder") && parts[3].equals("count")) {
            JsonObject count = new JsonObject();
            count.addProperty("result", folderList(parts[1]).size());
            return count;
        }
        if (r.method.equals("PUT") && parts.length == 2 && parts[1].equals("save-properties")) {
            StoredFile file = file(parts[0]);
            r.json().getAsJsonObject().entrySet().forEach(e -> file.properties.put(e.getKey(), e.getValue().getAsString()));
            return null;
        }
        if (parts.length == 1 && r.method.equals("GET")) {
            download(r, file(parts[0]));
            return null;
        }
        if (parts.length == 1 && r.method.equals("DELETE")) {
            delete(parts[0]);
            return null;
        }
        throw new StandInServer.Problem(404, "No resource answers " + r.method + " " + r.path);
    }

    /** A file that is stored and not deleted; else 404. */
    private StoredFile file(String name) {
        StoredFile file = files.get(name);
        if (file == null || file.deleted != null) {
            throw new StandInServer.Problem(404, "Файл " + name + " не найден");
        }
        return file;
    }

    /** Stores the first part of the multipart body that carries a file name; answers its server name as a JSON string. */
    private JsonElement save(StandInServer.Request r, StandInServer.Session session, String kind) {
        if (!KINDS.contains(kind)) {
            throw new StandInServer.Problem(400, "Неизвестный тип файла " + kind);
        }
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.header("Content-Type"));
        if (!boundary.find()) {
            throw new StandInServer.Problem(400, "Ожидается multipart/form-data");
        }
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        for (int start = indexOf(r.body, delimiter, 0); start >= 0; ) {
            int next = indexOf(r.body, delimiter, start + delimiter.length);
            if (next < 0) break;
            int headersEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(r.body, start, headersEnd - start, StandardCharsets.UTF_8);
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (fileName.find() && !fileName.group(1).isEmpty()) {
                    byte[] bytes = Arrays.copyOfRange(r.body, headersEnd + 4, next - 2);
                    String mimeType = r.param("mimeType").isEmpty() || r.param("mimeType").equals("null")
                            ? "application/octet-stream" : r.param("mimeType");
                    StoredFile file = new StoredFile(UUID.randomUUID().toString().replace("-", ""), fileName.group(1),
                            mimeType, kind, ++server.lastId, session.account.id, bytes);
                    if (!r.param("fileTag").isEmpty()) file.tags.add(Integer.valueOf(r.param("fileTag")));
                    files.put(file.name, file);
                    return new JsonPrimitive(file.name);
                }
            }
            start = next;
        }
        throw new StandInServer.Problem(400, "В запросе нет файла");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** The stored bytes, or with a format a preview scaled to fit its size; an image that ImageIO cannot read or write is served as stored. */
    private void download(StandInServer.Request r, StoredFile file) throws IOException {
        String format = r.param("format");
        byte[] bytes = format.isEmpty() ? file.bytes : preview(file.bytes, format);
        r.answer(200, file.mimeType, bytes);
    }

    private static byte[] preview(byte[] bytes, String format) throws IOException {
        int width, height;
        if (DENSITIES.containsKey(format)) {
            width = height = (int) Math.round(PREVIEW_EDGE * DENSITIES.get(format));
        } else {
            String[] size = format.split("_");
            width = Integer.parseInt(size[0]);
            height = Integer.parseInt(size[1]);
        }
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            java.util.Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return bytes;
            ImageReader reader = readers.next();
            reader.setInput(in);
            BufferedImage image = reader.read(0);
            double scale = Math.min(1.0, Math.min((double) width / image.getWidth(), (double) height / image.getHeight()));
            int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
            BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            scaled.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(scaled, reader.getFormatName(), out) ? out.toByteArray() : bytes;
        }
    }

    private JsonElement filesInfo(List<String> names, boolean showDeleted) {
        JsonArray list = new JsonArray();
        for (String name : names) {
            StoredFile file = files.get(name);
            if (file != null && (file.deleted == null || showDeleted)) list.add(file.info());
        }
        return list;
    }

    private List<StoredFile> folderList(String folder) {
        return folders.getOrDefault(folder, new LinkedHashSet<>()).stream().map(files::get)
                .filter(f -> f.deleted == null).collect(Collectors.toList());
    }

    /** The folder's files whose name holds fileName, sorted by sortField (in FileInfo's keys) and sortDirection, from offset, at most limit. */
    private JsonElement folderFiles(StandInServer.Request r, String folder) {
        String query = r.param("fileName").toLowerCase();
        String field = r.param("sortField");
        Comparator<StoredFile> order = Comparator.comparing(f -> sortKey(f, field));
        order = order.thenComparingLong(f -> f.sequence);
        if (r.param("sortDirection").equalsIgnoreCase("desc")) order = order.reversed();
        int offset = r.param("offset").isEmpty() ? 0 : Integer.parseInt(r.param("offset"));
        int limit = r.param("limit").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(r.param("limit"));
        JsonArray list = new JsonArray();
        folderList(folder).stream().filter(f -> f.originName.toLowerCase().contains(query)).sorted(order)
                .skip(offset).limit(limit).forEach(f -> list.add(f.info()));
        return list;
    }

    /** A value that sorts as the field does: numbers by value, the rest as text; no field sorts by upload. */
    private static String sortKey(StoredFile file, String field) {
        JsonElement value = file.info().get(field);
        if (value == null || value.isJsonNull()) return "";
        if (value.getAsJsonPrimitive().isNumber()) return String.format("%020d", value.getAsLong());
        return value.getAsString();
    }

    private void delete(String name) {
        file(name).deleted = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
    }

    /** Renames the file as it shows; its extension stays. */
    private JsonElement setDisplayName(String name, String displayName) {
        StoredFile file = file(name);
        if (displayName.trim().isEmpty()) {
            throw new StandInServer.Problem(400, "Имя файла не может быть пустым");
        }
        String suffix = file.extension.isEmpty() ? "" : "." + file.extension;
        file.originName = displayName.toLowerCase().endsWith(suffix.toLowerCase()) ? displayName : displayName + suffix;
        return null;
    }

    /** The tags of data.json; 304 when the app's If-Modified-Since is this server's Last-Modified. */
    private JsonElement tags(StandInServer.Request r) throws IOException {
        if (r.header("If-Modified-Since").equals(tagsModified)) {
            r.answer(304, "application/json; charset=utf-8", new byte[0]);
            return null;
        }
        r.exchange.getResponseHeaders().set("Last-Modified", tagsModified);
        return server.data.getAsJsonArray("fileTags");
    }
}
