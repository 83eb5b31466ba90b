/*
 * Serves documents from the static DOCUMENTS map through Robolectric's content-provider registry.
 * setUp empties the map and registers the provider under AUTHORITY, and add stores an entry and
 * returns its document URI. query answers the requested columns either for one document or for all
 * children of a parent. getType returns the stored MIME type, and openFile writes the stored
 * content to a temporary file and opens it read-only. The expected order is setUp, then add, then
 * launching the activity.
 */
package com.ppcub.nearflow;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The other app's documents provider, for tests: documents by id, each with a parent, a name, a
 * type and text content (null for a folder). content://test.documents/document/ID opens one;
 * tree URIs list a folder's children as DocumentsContract asks.
 */
public class TestDocuments extends ContentProvider {
    static final String AUTHORITY = "test.documents";
    /**
     * The map is static, so it outlives each test unless setUp clears it. Each value is {parent,
     * name, mimeType, content}. The insertion order is the order in which query returns children
     * rows.
     */
    static final Map<String, String[]> DOCUMENTS = new LinkedHashMap<>();

    static void setUp() {
        DOCUMENTS.clear();
        Robolectric.setupContentProvider(TestDocuments.class, AUTHORITY);
    }

    static Uri add(String id, String parent, String name, String mimeType, String content) {
        DOCUMENTS.put(id, new String[]{parent, name, mimeType, content});
        return Uri.parse("content://" + AUTHORITY + "/document/" + id);
    }

    private static String idOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.get(segments.size() - 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<String> segments = uri.getPathSegments();
        boolean children = idOf(uri).equals("children");
        // For a children URI the id is the segment before "children", and the rows are the
        // documents whose parent equals it. For example, .../document/5/children lists every entry
        // whose parent is "5".
        String id = children ? segments.get(segments.size() - 2) : idOf(uri);
        for (Map.Entry<String, String[]> entry : DOCUMENTS.entrySet()) {
            if (children ? id.equals(entry.getValue()[0]) : id.equals(entry.getKey())) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // Only the document-id and MIME-type columns are matched; every other
                    // requested column, display name included, gets the name. For example, for
                    // add("3", "", "a:b?.bin", null, ...) the projection {_display_name,
                    // mime_type} yields {"a:b?.bin", null}.
                    row[i] = column.equals(Document.COLUMN_DOCUMENT_ID) ? entry.getKey()
                            : column.equals(Document.COLUMN_MIME_TYPE) ? entry.getValue()[2] : entry.getValue()[1];
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String[] document = DOCUMENTS.get(idOf(uri));
        // An unknown id gives null.
        return document == null ? null : document[2];
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] document = DOCUMENTS.get(idOf(uri));
        // A folder or a document added with null content cannot be opened. This is how ShareTest
        // produces an unreadable share.
        if (document == null || document[3] == null) {
            throw new FileNotFoundException("no document " + uri);
        }
        try {
            // Every open writes a new temporary file, so each reader gets its own copy. An
            // IOException is rethrown as FileNotFoundException because that is the only checked
            // exception openFile declares.
            File file = File.createTempFile("document", null);
            Files.write(file.toPath(), document[3].getBytes(StandardCharsets.UTF_8));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only, so insert, delete and update all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
