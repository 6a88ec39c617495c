package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import ru.zalmevia.mobile.patient.api.RHSControllers.FileController;
import ru.zalmevia.mobile.patient.api.RHSEnums.FileCategory;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnFileCreated;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileComplete;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.FileInfo;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.network.CifromedAPI;

/** The file server's calls as FileController and its OkHttp tasks (FileTaskBase) make them. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anUploadedFileComesBackWithItsInfoAndItsBytes() throws Exception {
        Patients.storeSignedIn(app, "Анна", "Смирнова");
        Screens.deviceStorage();
        byte[] bytes = "%PDF-1.4 результаты анализа".getBytes(StandardCharsets.UTF_8);

        String name = upload(FileCategory.DOCUMENT, 2, file("анализ крови.pdf", bytes));

        FileInfo info = filesInfo(name);
        assertEquals("анализ крови.pdf", info.OriginName);
        assertEquals("pdf", info.Extension);
        assertEquals("application/pdf", info.MimeType);
        assertEquals(bytes.length, info.TotalSize);
        assertEquals(Collections.singletonList(2), info.Tags);
        File[] downloaded = new File[1];
        CifromedAPI.getInstance(app).File().GetFile(FileController.getClient(), app, name, "", "pdf", info.CreateDate,
                info.TotalSize, null, new OnRequestFileComplete() {
                    @Override
                    public void OnSuccess(RHSFileResponseObject response, File file) {
                        downloaded[0] = file;
                    }
                });
        Screens.waitFor(() -> downloaded[0] != null);
        assertArrayEquals(bytes, Files.readAllBytes(downloaded[0].toPath()));
    }

    @Test
    public void anUploadWithAnExpiredAccessTokenRefreshesItAndGoesThrough() throws Exception {
        Patients.storeSignedIn(app, "Анна", "Смирнова");
        Token stored = PSPreferences.getToken(app);
        stored.access_token = "expired";
        PSPreferences.setToken(app, stored);

        String name = upload(FileCategory.AUDIO, null, file("сердце.wav", new byte[]{'R', 'I', 'F', 'F', 1, 2, 3}));

        assertEquals("audio/x-wav", filesInfo(name).MimeType);
        assertNotEquals("expired", PSPreferences.getToken(app).access_token);
    }

    @Test
    public void anUploadThatTheServerRefusesFailsWithItsMessage() throws Exception {
        Patients.storeSignedIn(app, "Анна", "Смирнова");
        Token stored = PSPreferences.getToken(app);
        stored.access_token = "expired";
        stored.refresh_token = "revoked";
        PSPreferences.setToken(app, stored);
        String[] error = new String[1];

        CifromedAPI.getInstance(app).File().Save(FileController.getClient(), FileCategory.IMAGE,
                file("снимок.png", new byte[]{1, 2, 3}), new OnFileCreated() {
                    @Override
                    public void OnFail(RHSFileResponseObject response, String errorMsg) {
                        error[0] = errorMsg;
                    }
                });

        Screens.waitFor(() -> error[0] != null);
        assertEquals("Недействительный токен обновления", error[0]);
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private String upload(FileCategory category, Integer tag, File file) throws InterruptedException {
        String[] name = new String[1];
        CifromedAPI.getInstance(app).File().Save(FileController.getClient(), category, tag, file, new OnFileCreated() {
            @Override
            public void OnSuccess(RHSFileResponseObject response, String fileName) {
                name[0] = fileName;
            }
        });
        Screens.waitFor(() -> name[0] != null);
        return name[0];
    }

    private FileInfo filesInfo(String name) throws InterruptedException {
        ArrayList<FileInfo> infos = new ArrayList<>();
        CifromedAPI.getInstance(app).File().GetFilesInfo(FileController.getClient(), new ArrayList<>(Collections.singletonList(name)),
                new OnRequestFileCollectionComplete<FileInfo>() {
                    @Override
                    public void OnSuccess(RHSFileResponseObject response, ArrayList<FileInfo> models) {
                        infos.addAll(models);
                    }
                });
        Screens.waitFor(() -> !infos.isEmpty());
        assertTrue(infos.size() == 1);
        return infos.get(0);
    }
}
