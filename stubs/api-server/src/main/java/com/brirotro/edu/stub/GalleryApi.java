package com.brirotro.edu.stub;

import com.brirotro.edu.stub.Api.Fail;
import com.brirotro.edu.stub.Server.Part;
import com.brirotro.edu.stub.Server.Raw;
import com.brirotro.edu.stub.Server.Req;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.brirotro.edu.stub.Json.list;
import static com.brirotro.edu.stub.Json.map;
import static com.brirotro.edu.stub.Json.num;
import static com.brirotro.edu.stub.Json.obj;
import static com.brirotro.edu.stub.Json.str;

/**
 * The gallery: albums of photos, videos and YouTube links. Everyone with the Gallery view right
 * sees every album; the add right creates albums and adds photos (uploaded) or YouTube links. The
 * files are served where the app looks for them: uploads/gallery/<album>/<file> (photos and
 * videos) and vi/<YouTube id>/0.jpg (a YouTube video's still). The seeded photos are solid PNGs of
 * their "color", the seeded videos MP4 files that hold only their length ("seconds"). Seed key
 * "gallery".
 */
final class GalleryApi {

    static final Pattern YOUTUBE = Pattern.compile(
            "(?i)^(https?://)?((www|m)\\.)?(youtube\\.com/(watch\\?(\\S*&)?v=|embed/|shorts/|v/)|youtu\\.be/)([\\w-]{11})\\S*$");

    private final Api api;
    private final List<Object> albums;

    GalleryApi(Api api) {
        this.api = api;
        albums = list(map(api.seed.get("gallery")).get("albums"));
        for (Object album : albums) {
            for (Object o : list(map(album).get("items"))) {
                Map<String, Object> item = map(o);
                if (item.containsKey("color")) item.putAll(obj("data", png(Color.decode(str(item.get("color")))), "content_type", "image/png"));
                if (item.containsKey("seconds")) item.putAll(obj("data", mp4(num(item.get("seconds"), 1)), "content_type", "video/mp4"));
            }
        }
    }

    void register() {
        api.route("GET", "category", this::albums);
        api.route("POST", "createcategory", this::createAlbum);
        api.route("GET", "galleryimage", this::items);
        api.route("POST", "galleryimage", this::addLink);
        api.route("POST", "uploadgalleryimagesapi", this::upload);
        api.route("GET", "uploads/gallery/{cat_id}/{file}", this::file);
        // Every id and file name here gives the same solid red PNG, unlike YouTube's image server,
        // which serves a JPEG still of the given video at vi/<id>/0.jpg.
        api.route("GET", "vi/{youtube_id}/{file}", r -> new Raw(200, "image/png", png(Color.RED)));
    }

    /** A solid 64 x 48 PNG. */
    static byte[] png(Color color) {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** An MP4 file with no tracks: its "ftyp" box and a "moov" box whose "mvhd" gives the length (timescale 1000). */
    static byte[] mp4(long seconds) {
        ByteBuffer b = ByteBuffer.allocate(24 + 8 + 108);
        b.putInt(24).put(ascii("ftyp")).put(ascii("isom")).putInt(0x200).put(ascii("isom")).put(ascii("mp41"));
        b.putInt(8 + 108).put(ascii("moov"));
        b.putInt(108).put(ascii("mvhd")).putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) (seconds * 1000))
                .putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
        for (int v : new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) b.putInt(v);
        b.put(new byte[24]).putInt(1);
        return b.array();
    }

    static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    Map<String, Object> allowed(Req r, String right) {
        Map<String, Object> u = api.auth(r);
        if (!api.can(u, "Gallery", right)) throw new Fail(right.equals("view") ? "You have no rights to view the gallery" : "You have no rights to add to the gallery");
        return u;
    }

    Map<String, Object> album(String id) {
        for (Object o : albums) if (str(map(o).get("cat_id")).equals(id)) return map(o);
        throw new Fail("No album with id " + id);
    }

    static List<Object> items(Map<String, Object> album) {
        List<Object> items = list(album.get("items"));
        album.put("items", items);
        return items;
    }

    /** An item as the album screen reads it; a photo's image_name is <album>/<file>, a video's address is absolute. */
    static Map<String, Object> row(Map<String, Object> album, Map<String, Object> item, Req r) {
        String type = str(item.get("type")), path = str(album.get("cat_id")) + "/" + str(item.get("file"));
        Map<String, Object> row = obj("id", str(item.get("id")), "type", type);
        if (type.equals("image")) row.put("image_name", path);
        if (type.equals("video")) row.put("video_url", "https://" + (r.host == null ? "127.0.0.1" : r.host) + "/V2.16.1/uploads/gallery/" + path);
        if (type.equals("youtube")) row.put("youtube_id", str(item.get("youtube_id")));
        return row;
    }

    /** The albums with their cover: the first photo, else the first YouTube link, else none. */
    Object albums(Req r) {
        allowed(r, "view");
        List<Object> rows = new ArrayList<>();
        for (Object o : albums) {
            Map<String, Object> album = map(o), cover = null;
            for (Object i : items(album)) if (cover == null && !str(map(i).get("type")).equals("video")) cover = map(i);
            Map<String, Object> row = obj("cat_id", str(album.get("cat_id")), "cat_name", str(album.get("cat_name")), "image_name", null, "youtube_id", null);
            if (cover != null && cover.get("type").equals("image")) row.put("image_name", str(album.get("cat_id")) + "/" + str(cover.get("file")));
            if (cover != null && cover.get("type").equals("youtube")) row.putAll(obj("image_name", str(cover.get("youtube_id")), "youtube_id", str(cover.get("youtube_id"))));
            rows.add(row);
        }
        return Api.ok(rows.isEmpty() ? "No albums yet" : rows.size() + " albums", rows);
    }

    Object createAlbum(Req r) {
        allowed(r, "add");
        String name = r.p("cat_name");
        if (name == null) throw new Fail("Album name can't be empty!");
        for (Object o : albums) if (str(map(o).get("cat_name")).equalsIgnoreCase(name.trim())) throw new Fail("There is an album named " + name.trim() + " already");
        String id = api.newId();
        albums.add(obj("cat_id", id, "cat_name", name.trim(), "items", new ArrayList<>()));
        Map<String, Object> reply = Api.ok("Album created", null);
        reply.put("inserted_id", id);
        return reply;
    }

    Object items(Req r) {
        allowed(r, "view");
        Map<String, Object> album = album(r.p("cat_id"));
        List<Object> rows = new ArrayList<>();
        for (Object o : items(album)) rows.add(row(album, map(o), r));
        return Api.ok(rows.isEmpty() ? "No photos or videos in this album yet" : rows.size() + " photos and videos", rows);
    }

    Object addLink(Req r) {
        allowed(r, "add");
        Map<String, Object> album = album(r.p("category_id"));
        Matcher m = YOUTUBE.matcher(r.p("youtube_link") == null ? "" : r.p("youtube_link").trim());
        if (!m.matches()) throw new Fail("This is not a link to a YouTube video");
        items(album).add(obj("id", api.newId(), "type", "youtube", "youtube_id", m.group(7)));
        return Api.ok("YouTube video added to " + str(album.get("cat_name")), null);
    }

    /** One photo into the album; a name that the album has already gets the photo's id in front. */
    Object upload(Req r) {
        allowed(r, "add");
        Map<String, Object> album = album(r.p("category_id"));
        if (r.files.isEmpty()) throw new Fail("No photo in the request");
        Part f = r.files.get(0);
        String name = f.fileName == null ? "" : f.fileName.replaceAll("[/\\\\]", "_");
        if (!name.toLowerCase(Locale.ROOT).matches(".+\\.(jpe?g|png|gif|webp|bmp)")) throw new Fail("Only photos can be uploaded");
        if (f.data.length > num(api.school.get("max_attachment_size"), 2048) * 1024) throw new Fail("Image size is too large.");
        String id = api.newId();
        for (Object o : items(album)) if (name.equals(str(map(o).get("file")))) name = id + "-" + name;
        items(album).add(obj("id", id, "type", "image", "file", name, "data", f.data, "content_type", f.contentType == null ? "image/*" : f.contentType));
        return Api.ok("Photo added to " + str(album.get("cat_name")), null);
    }

    Object file(Req r) {
        for (Object o : albums) {
            if (!str(map(o).get("cat_id")).equals(r.p("cat_id"))) continue;
            for (Object i : items(map(o))) {
                if (r.p("file").equals(str(map(i).get("file"))))
                    return new Raw(200, str(map(i).get("content_type")), (byte[]) map(i).get("data"));
            }
        }
        return new Raw(404, "text/plain", "No such file");
    }
}
