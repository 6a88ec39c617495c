/*
 * Tests the medical card's files the way a patient meets them. Files are uploaded through the API
 * and attached with addToMedicalCard, then counted by the DATA screen's files link and listed by
 * ActivityFileList. A screen test starts with signIn, which launches the main screen that openData
 * and openFileList click through. Files from other apps are imitated by content Uris registered on
 * the shadow content resolver, and the files behind the app's FileProvider Uris are read back
 * through providedFile. click and find work on shown text, and item and shownNames read the
 * attached rows after idling the main looper. The last two tests drive PSFileManager directly,
 * with no screen.
 */
package ru.zalmevia.mobile.patient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ru.zalmevia.mobile.foodfessional.AppStart;
import ru.zalmevia.mobile.patient.api.RHSControllers.FileController;
import ru.zalmevia.mobile.patient.api.RHSEnums.FileCategory;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnFileCreated;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.FileInfo;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.profile.ActivityProfileData;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.FileGroup;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFile;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFileManager;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFileManagerItem;

/** The medical card's files (ActivityFileList), reached from the DATA screen as a patient reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MedicalCardFilesTest {

    /**
     * One set of document bytes for every PDF upload, so a downloaded file's size and content can
     * be compared with it.
     */
    private static final byte[] PDF = "%PDF-1.4 гемоглобин 135".getBytes(StandardCharsets.UTF_8);

    /**
     * The Robolectric application: context for the API, the cache directory, permissions and the
     * shadow package manager and content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by signIn and used by openData, so a screen test must call signIn first.
     */
    private ActivityMain main;

    @Test
    public void theFilesLinkCountsTheFolderAndOpensItNewestFirstWithTheTagFilter() throws Exception {
        signIn();
        List<String> names = new ArrayList<>();
        // The image is uploaded before the document and both are attached in one call; the list
        // must show the later upload first.
        names.add(upload(FileCategory.IMAGE, 3, "рентген.png", png()));
        names.add(upload(FileCategory.DOCUMENT, 1, "анализ крови.pdf", PDF));
        addToMedicalCard(names);

        ActivityProfileData data = openData();
        // The count's wording depends on the number, as the later "1 файл" shows.
        assertFilesLink(data, "2 файла");
        data.findViewById(R.id.link_files).performClick();
        ActivityFileList list = Screens.open(ActivityFileList.class);
        Screens.waitForCalls();

        assertEquals(Arrays.asList("анализ крови", "рентген"), shownNames(list));
        // Previews are looked up in the temp folder by the image's base name followed by an
        // underscore.
        File[] previews = new File(RHSJavaApi.getTempFileFolder(app)).listFiles((dir, name) -> name.startsWith("рентген_"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size without decoding pixels. The expected 64 by 43
        // keeps the 3:2 ratio of the 300 by 200 source, since 200 × 64 / 300 ≈ 42.7, which rounds
        // to 43.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(previews[0].getPath(), size);
        assertEquals(64, size.outWidth);
        assertEquals(43, size.outHeight);
        // The image tag leaves only the x-ray. A tag that no file carries empties the list and
        // shows the empty search result view.
        click(list.findViewById(R.id.tagControl), "снимки");
        assertEquals(Arrays.asList("рентген"), shownNames(list));
        click(list.findViewById(R.id.tagControl), "заключения");
        assertEquals(Arrays.asList(), shownNames(list));
        assertTrue(list.findViewById(R.id.empty_search_result_tv).isShown());
    }

    @Test
    public void filesPickedFromTheDeviceWithATagUploadIntoTheListAndTheCount() throws Exception {
        signIn();
        ActivityFileList list = openFileList();

        // The Files source starts a chooser whose EXTRA_INTENT wraps ACTION_GET_CONTENT.
        ShadowActivity.IntentForResult chooser = pick(list, "Файлы");
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        Intent picked = new Intent();
        // Three documents in one ClipData, the last without an extension; only the two with
        // extensions show up afterwards.
        ClipData clip = ClipData.newRawUri(null, document("анализ мочи.pdf", PDF));
        clip.addItem(new ClipData.Item(document("выписка.txt", "Выписка".getBytes(StandardCharsets.UTF_8))));
        clip.addItem(new ClipData.Item(document("заметка", new byte[]{1})));
        picked.setClipData(clip);
        // The result goes to the activity through the shadow, as if the picker had answered; the
        // app then asks for a tag.
        shadowOf(list).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        chooseTag("Анализы");

        assertEquals(2, shownNames(list).size());
        assertTrue(shownNames(list).containsAll(Arrays.asList("анализ мочи", "выписка")));
        // The row shows the tag in lower case, although it was chosen as "Анализы".
        assertEquals("анализы", tags(list, "выписка"));
        list.finish();
        assertFilesLink(openData(), "2 файла");
    }

    @Test
    public void aPhotoFromTheCameraAndAnImageFromTheGalleryUploadAsImages() throws Exception {
        signIn();
        // The permission is granted and a camera activity registered for ACTION_IMAGE_CAPTURE,
        // since the shadow package manager resolves no activity for an intent unless one is added.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ActivityFileList list = openFileList();

        ShadowActivity.IntentForResult shot = pick(list, "Камера");
        // The app hands the camera an output Uri from its own provider. The test acts as the
        // camera by writing a PNG to the file behind that Uri and returning RESULT_OK with no
        // data.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app.getPackageName() + ".provider", output.getAuthority());
        Files.write(providedFile(output).toPath(), png());
        shadowOf(list).receiveResult(shot.intent, Activity.RESULT_OK, null);
        chooseTag("Снимки");
        ShadowActivity.IntentForResult gallery = pick(list, "Галерея");
        // The gallery source must ask for any image type.
        assertEquals("image/*", gallery.intent.getType());
        shadowOf(list).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(document("узи.png", png())));
        chooseTag("Снимки");

        List<String> names = shownNames(list);
        assertEquals(2, names.size());
        // The camera file's name starts with IMG_, and its place relative to the gallery image is
        // not fixed, so both positions are checked.
        assertTrue(names.get(0).startsWith("IMG_") || names.get(1).startsWith("IMG_"));
        assertTrue(names.contains("узи"));
        for (String name : names) assertEquals("снимки", tags(list, name));
    }

    @Test
    public void openingADocumentDownloadsItsBytesAndHandsThemToAViewerThroughTheFileProvider() throws Exception {
        signIn();
        // Two documents with the same tag; the second is used after the permission is denied.
        addToMedicalCard(Arrays.asList(upload(FileCategory.DOCUMENT, 2, "заключение.pdf", PDF),
                upload(FileCategory.DOCUMENT, 2, "справка.pdf", "%PDF-1.4 справка".getBytes(StandardCharsets.UTF_8))));
        ActivityFileList list = openFileList();

        open(list, "заключение");

        // Opening the document must start ACTION_VIEW with the PDF type and a Uri from the app's
        // provider.
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(app.getPackageName() + ".provider", view.getData().getAuthority());
        // A viewer would query the shared Uri for OpenableColumns.SIZE; that size must equal the
        // bytes uploaded.
        try (Cursor shared = app.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals(PDF.length, shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertArrayEquals(PDF, Files.readAllBytes(providedFile(view.getData()).toPath()));
        // With write permission denied, opening a second document gives a toast and starts no
        // activity.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(list, "справка");
        assertEquals("Нет разрешения на запись файла", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void anAudioRecordPlaysInTheListsAudioBar() throws Exception {
        signIn();
        addToMedicalCard(Arrays.asList(upload(FileCategory.AUDIO, null, "запись.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}),
                upload(FileCategory.DOCUMENT, 4, "направление.pdf", PDF)));
        // Every MediaPlayer source reports 7000 ms, which the audio bar must show as 00:07.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7000, 0));
        ActivityFileList list = openFileList();

        open(list, "запись");

        View bar = list.findViewById(R.id.audio_bar_view);
        assertEquals("запись.mp4", ((TextView) bar.findViewById(R.id.tvFileName)).getText().toString());
        assertEquals("00:07", ((TextView) bar.findViewById(R.id.tvTimer)).getText().toString());
        // A translation of 0 means the bar's container stands at its laid-out place.
        assertEquals(0f, bar.findViewById(R.id.view_main_container).getTranslationY(), 0f);
    }

    @Test
    public void aRenamedFileKeepsItsNewNameAndAnEmptyNameIsNotSent() throws Exception {
        signIn();
        addToMedicalCard(Arrays.asList(upload(FileCategory.DOCUMENT, 1, "скан 1.pdf", PDF), upload(FileCategory.DOCUMENT, 1, "скан 2.pdf", PDF)));
        ActivityFileList list = openFileList();

        // An empty name keeps the old name. The order stays newest first, so the renamed earlier
        // upload stays below.
        rename(list, "скан 1", "Общий анализ крови");
        rename(list, "скан 2", "");

        assertEquals(Arrays.asList("скан 2", "Общий анализ крови"), shownNames(list));
        list.finish();
        // A new list shows the same names, so the rename reached the server.
        assertEquals(Arrays.asList("скан 2", "Общий анализ крови"), shownNames(openFileList()));
    }

    @Test
    public void deletedFilesLeaveTheListAndTheCountOneOrSeveralAtATime() throws Exception {
        signIn();
        List<String> names = new ArrayList<>();
        for (String name : new String[]{"первый.pdf", "второй.pdf", "третий.pdf", "четвёртый.pdf"}) {
            names.add(upload(FileCategory.DOCUMENT, 4, name, PDF));
        }
        addToMedicalCard(names);
        ActivityFileList list = openFileList();

        // Entering delete mode, ticking a row and cancelling must delete nothing: four rows
        // remain.
        click(list.findViewById(R.id.tab_bar), "Удалить");
        item(list, "второй").findViewById(R.id.ivUnselected).performClick();
        click(list.findViewById(R.id.tab_bar), "Отмена");
        assertEquals(4, ((RecyclerView) list.findViewById(R.id.file_manager_rv)).getAdapter().getItemCount());
        delete(list, "второй");
        // The remaining files keep the newest-first order.
        assertEquals(Arrays.asList("четвёртый", "третий", "первый"), shownNames(list));
        // Two rows ticked at once are deleted by one press.
        delete(list, "четвёртый", "первый");
        assertEquals(Arrays.asList("третий"), shownNames(list));
        list.finish();
        // The DATA screen's count follows the deletions.
        assertFilesLink(openData(), "1 файл");
        assertEquals(Arrays.asList("третий"), shownNames(openFileList()));
    }

    @Test
    public void anUploadTheServerRefusesShowsItsMessageAndItsRowInError() throws Exception {
        signIn();
        ActivityFileList list = openFileList();
        // The tokens are spoiled after the list has loaded, so only the upload meets the refusal.
        Token ended = PSPreferences.getToken(app);
        ended.access_token = "ended";
        ended.refresh_token = "ended";
        PSPreferences.setToken(app, ended);

        ShadowActivity.IntentForResult chooser = pick(list, "Файлы");
        shadowOf(list).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(document("анализ.pdf", PDF)));
        chooseTag("Анализы");

        assertEquals("Недействительный токен обновления", ShadowToast.getTextOfLatestToast());
        // The failed upload keeps a row with an empty name, and that row's text includes the load
        // error caption.
        assertEquals(Arrays.asList(""), shownNames(list));
        View row = ((RecyclerView) list.findViewById(R.id.file_manager_rv)).getChildAt(0);
        assertTrue(AppStart.shownText(row).contains("Ошибка загрузки"));
    }

    @Test
    public void aFileListSearchesAndRemovesPastFilesStillLoadingAndShowsAGroupThatHasNoFile() throws Exception {
        Patients.storeSignedIn(app, "Анна", "Смирнова");
        // initialize gives the manager the API singleton and the file client before any load.
        PSFileManager files = new PSFileManager(app);
        files.initialize(CifromedAPI.getInstance(app), FileController.getClient());
        FileInfo info = new FileInfo();
        info.Name = "id-2";
        info.OriginName = "анализ крови.pdf";
        info.Extension = "pdf";
        info.MimeType = "application/pdf";
        // One file from a ready FileInfo; one by id alone through the callback overload, where the
        // cast picks that overload because a bare null fits more than one; and one local file.
        files.loadFiles(Arrays.asList(info), null);
        files.loadFiles(new ArrayList<>(Arrays.asList("id-1")), (OnRequestFileCollectionComplete<PSFile>) null);
        File scan = new File(app.getCacheDir(), "скан.pdf");
        Files.write(scan.toPath(), PDF);
        files.add(scan, null);

        // The search keeps only the file whose original name contains the text, which is id-2.
        files.searchFiles("анализ");
        assertEquals(Arrays.asList("id-2"), files.getFileIds());
        // After id-2 is removed and everything is shown, the local file, which has no id yet,
        // comes first and id-1 follows.
        files.removeFileView("id-2");
        files.showAllFiles();
        assertEquals(Arrays.asList(null, "id-1"), files.getFiles().stream().map(PSFile::getFileId).collect(Collectors.toList()));
        files.removeFileView("id-1");
        // With id-1 removed as well, the audio group holds none of the remaining files.
        files.showGroup(FileGroup.AUDIO);
        assertTrue(files.getFiles().isEmpty());
    }

    @Test
    public void filesSortedInGroupsKeepTheChosenOrderAndAnOldAppTypeTogglesSelectionItself() throws Exception {
        Patients.storeSignedIn(app, "Анна", "Смирнова");
        PSFileManager files = new PSFileManager(app);
        files.initialize(CifromedAPI.getInstance(app), FileController.getClient());
        // Group mode is switched on before loading.
        files.setGroupMode(true);
        List<FileInfo> infos = new ArrayList<>();
        for (long size : new long[]{300, 100, 200}) {
            FileInfo info = new FileInfo();
            info.Name = "id-" + size;
            info.OriginName = info.Name + ".pdf";
            info.Extension = "pdf";
            info.MimeType = "application/pdf";
            info.TotalSize = size;
            infos.add(info);
        }
        files.loadFiles(infos, null);
        // Files loaded as 300, 100, 200 must come out as 100, 200, 300 after this sort.
        files.sortFiles(2, "ASCENDING");
        assertEquals(Arrays.asList("id-100", "id-200", "id-300"), files.getFileIds());

        // In PATIENT_OLD, selecting a file through the file object itself must turn on selection
        // mode.
        files.setAppType(PSFileManager.AppType.PATIENT_OLD);
        files.getFiles().get(0).setIsSelected(true);
        assertTrue(files.getIsSelectedMode());
    }

    /** Opens the add sheet and the source with this caption; returns what the app starts to get the file. */
    private ShadowActivity.IntentForResult pick(ActivityFileList list, String source) throws Exception {
        // Add on the tab bar opens a dialog, and the source's caption is clicked once the dialog
        // shows it; the started activity is then taken from the shadow.
        click(list.findViewById(R.id.tab_bar), "Добавить");
        Screens.waitFor(() -> shownDialogText().contains(source));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), source);
        return shadowOf(list).getNextStartedActivityForResult();
    }

    /**
     * Waits for the tag dialog, clicks the tag, confirms the dialog and waits for the calls that
     * follow.
     */
    private void chooseTag(String tag) throws Exception {
        Screens.waitFor(() -> shownDialogText().contains(tag));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), tag);
        Screens.confirmDialog();
        Screens.waitForCalls();
    }

    private static String tags(ActivityFileList list, String name) {
        return ((TextView) item(list, name).findViewById(R.id.tvTags)).getText().toString();
    }

    /** Long-presses the row, types the name and presses Done. */
    private static void rename(ActivityFileList list, String name, String newName) throws Exception {
        // A long press on the info view shows the row's name field, and Done submits the new name.
        item(list, name).findViewById(R.id.fileInfoView).performLongClick();
        EditText field = item(list, name).findViewById(R.id.etName);
        field.setText(newName);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.waitForCalls();
    }

    /** Delete mode from the tab bar, the rows ticked, then Delete. */
    private static void delete(ActivityFileList list, String... names) throws Exception {
        // The same caption enters delete mode and, pressed again, deletes the ticked rows.
        click(list.findViewById(R.id.tab_bar), "Удалить");
        for (String name : names) item(list, name).findViewById(R.id.ivUnselected).performClick();
        click(list.findViewById(R.id.tab_bar), "Удалить");
        Screens.waitForCalls();
    }

    /** Taps the row's preview, and waits the while in which the list takes no other tap on a preview. */
    private static void open(ActivityFileList list, String name) throws Exception {
        item(list, name).findViewById(R.id.previewImageViewContainer).performClick();
        Screens.waitForCalls();
        // The extra second lets a later open in the same test be taken as a new tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The file behind a Uri of the app's FileProvider, by the root "external" of its paths (external storage). */
    private static File providedFile(Uri uri) {
        // Removes the "/external/" prefix of the Uri path and resolves the rest under external
        // storage, so /external/a/b.pdf becomes a/b.pdf there.
        return new File(Environment.getExternalStorageDirectory(), uri.getPath().substring("/external/".length()));
    }

    private void signIn() throws Exception {
        Patients.storeSignedIn(app, "Анна", "Смирнова");
        // Device storage is prepared before the app launches.
        Screens.deviceStorage();
        main = (ActivityMain) AppStart.launch();
    }

    private ActivityProfileData openData() throws Exception {
        main.findViewById(R.id.openPersonalData).performClick();
        ActivityProfileData data = Screens.open(ActivityProfileData.class);
        Screens.waitForCalls();
        return data;
    }

    /** The files link of the DATA screen comes to show this count (it asks for it after the medical card). */
    private static void assertFilesLink(ActivityProfileData data, String count) throws Exception {
        Screens.waitFor(() -> AppStart.shownText(data.findViewById(R.id.link_files)).contains(count));
    }

    /** Taps the files link of a new DATA screen (it opens the list once the medical card has named the folder). */
    private ActivityFileList openFileList() throws Exception {
        View link = openData().findViewById(R.id.link_files);
        // The click is repeated inside the wait until some activity has started.
        // peekNextStartedActivity does not take it off the queue, so Screens.open can still find
        // it.
        Screens.waitFor(() -> {
            link.performClick();
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        ActivityFileList list = Screens.open(ActivityFileList.class);
        Screens.waitForCalls();
        return list;
    }

    /** A file as another app hands it over: a content Uri whose last segment is its name. */
    private Uri document(String name, byte[] bytes) {
        // Uri.encode keeps spaces and Cyrillic inside one path segment. The stream is registered
        // on the shadow resolver so the app can open it, and a ByteArrayInputStream can only be
        // read through once.
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/" + Uri.encode(name));
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return uri;
    }

    /** A 300 x 200 PNG, red on the left and blue on the right. */
    private static byte[] png() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Pixels with x below 150 get the first colour and the rest the second, splitting the
        // width in half.
        for (int x = 0; x < 300; x++) for (int y = 0; y < 200; y++) image.setRGB(x, y, x < 150 ? 0xE53935 : 0x1E88E5);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Uploads a file with the app's FileController, as another screen of the app would. */
    private String upload(FileCategory category, Integer tag, String name, byte[] bytes) throws Exception {
        // Writes over any cache file of the same name, then returns the server name that OnSuccess
        // delivers.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        String[] result = new String[1];
        CifromedAPI.getInstance(app).File().Save(FileController.getClient(), category, tag, file, new OnFileCreated() {
            @Override
            public void OnSuccess(RHSFileResponseObject response, String fileName) {
                result[0] = fileName;
            }
        });
        Screens.waitFor(() -> result[0] != null);
        return result[0];
    }

    private void addToMedicalCard(List<String> names) throws Exception {
        boolean[] added = new boolean[1];
        // Only success is handled, so a refused call leaves added false.
        CifromedAPI.getInstance(app).MedicalCard().AddFiles(new ArrayList<>(names), new OnRequestComplete() {
            @Override
            public void OnSuccess(RHSResponseObject response) {
                added[0] = true;
            }
        });
        Screens.waitFor(() -> added[0]);
    }

    /** The names the list shows, top to bottom, once it has drawn. */
    private static List<String> shownNames(ActivityFileList list) {
        // Idles 100 ms so posted list changes are drawn first. Only attached children are read, so
        // rows scrolled out of view are missed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView rows = list.findViewById(R.id.file_manager_rv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    private static PSFileManagerItem item(ActivityFileList list, String name) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView rows = list.findViewById(R.id.file_manager_rv);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The first row whose shown name equals the text exactly is returned, so two rows with
            // the same name give the upper one.
            if (((TextView) rows.getChildAt(i).findViewById(R.id.tvName)).getText().toString().equals(name)) {
                return (PSFileManagerItem) rows.getChildAt(i);
            }
        }
        // A missing row fails and lists the names that are shown.
        throw new AssertionError("no row " + name + " in " + shownNames(list));
    }

    private static String shownDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" when no dialog has been shown or the latest one is no longer showing, so the
        // waits in pick and chooseTag keep waiting.
        return dialog == null || !dialog.isShowing() ? "" : AppStart.shownText(dialog.getWindow().getDecorView());
    }

    /** Clicks the shown text under the root, or the nearest view around it that takes clicks. */
    private static void click(View root, String text) {
        // If the matched view does not take clicks itself, its nearest clickable ancestor is
        // clicked; idle then runs the posted work.
        View view = find(root, text);
        assertNotNull("no " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Hidden views and their subtrees are skipped. The match is the first TextView, in
        // depth-first order, whose text equals the caption ignoring case.
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
