/*
 * Drives a parent's school tasks end to end under Robolectric. Each test creates a child for a
 * freshly signed-up parent on the test server, then clicks through verification, the school's
 * notes and their attachments. It checks started intents, toasts, files on external storage and
 * the local database. Schools and one note are seeded once for the whole class in seedSchools, so
 * every test sees the same two schools and codes. The helpers at the end pick a school in the
 * autocomplete field and tap an attachment's pin, the steps the tests repeat.
 */
package in.milanor;

import static in.milanor.ParentSteps.addChild;
import static in.milanor.ParentSteps.firstChildRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import in.milanor.Activity.AttachmentActivity;
import in.milanor.Activity.CategoryActivity;
import in.milanor.Activity.DescriptionActivity;
import in.milanor.Activity.PdfViewActivity;
import in.milanor.Activity.SchoolActivity;
import in.milanor.Activity.SchoolList;
import in.milanor.Activity.SchoolVerification;
import in.milanor.Activity.TextActivity;
import in.milanor.CutomClasses.CustomAutoCompleteTextView;
import in.milanor.DBHelper.ParentDBHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** School verification and the school's notes, as a parent with a child. */
@RunWith(RobolectricTestRunner.class)
public class SchoolJobsTest extends AppTest {

    /**
     * Base64 content of the note's image attachment; the image test expects the shown bitmap to be
     * 3 pixels high.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAADCAIAAAA2iEnWAAAAEElEQVR4nGM4IScHRAwoFABEDQYZFCZhYwAAAABJRU5ErkJggg==";
    /**
     * Base64 content of the note's PDF attachment; the viewer test expects the file saved from it
     * to be 327 bytes long.
     */
    private static final String PDF = "JVBERi0xLjQKMSAwIG9iago8PCAvVHlwZSAvQ2F0YWxvZyAvUGFnZXMgMiAwIFIgPj4KZW5kb2JqCjIgMCBvYmoKPDwgL1R5"
            + "cGUgL1BhZ2VzIC9LaWRzIFszIDAgUl0gL0NvdW50IDEgPj4KZW5kb2JqCjMgMCBvYmoKPDwgL1R5cGUgL1BhZ2UgL1BhcmVudCAyIDAgUiAvTWVk"
            + "aWFCb3ggWzAgMCA2MCA4MF0gPj4KZW5kb2JqCnhyZWYKMCA0CjAwMDAwMDAwMDAgNjU1MzUgZiAKMDAwMDAwMDAwOSAwMDAwMCBuIAowMDAwMDAw"
            + "MDU4IDAwMDAwIG4gCjAwMDAwMDAxMTUgMDAwMDAgbiAKdHJhaWxlcgo8PCAvU2l6ZSA0IC9Sb290IDEgMCBSID4+CnN0YXJ0eHJlZgoxODQKJSVFT0YK";

    /**
     * Runs once before any test in the class, so every test shares the seeded schools rather than
     * seeding its own.
     */
    @BeforeClass
    public static void seedSchools() {
        // Seeds two schools with codes 4711 and 5822 and one note for school 901, class 5, section
        // A, category 2. The note's attachments are a text file, an image and a PDF, and the
        // attachment tests click grid positions 0, 1 and 2 in that order.
        server.seed("{\"schools\": ["
                + "{\"school_id\": \"901\", \"school_name\": \"Green Valley School\", \"school_address\": \"MG Road\", \"school_code\": \"4711\"},"
                + "{\"school_id\": \"902\", \"school_name\": \"Blue Hill School\", \"school_address\": \"Lake View\", \"school_code\": \"5822\"}],"
                + " \"notes\": [{\"school_id\": \"901\", \"category_id\": \"2\", \"class\": \"5\", \"section\": \"A\","
                + " \"title\": \"Maths\", \"description\": \"Page 12\", \"valid_until\": \"2030-01-31 18:00:00\","
                + " \"attachments\": [{\"name\": \"page12.txt\", \"text\": \"Do 1 to 5\\nCheck 6\"},"
                + " {\"name\": \"sheet.png\", \"base64\": \"" + PNG + "\"},"
                + " {\"name\": \"notes.pdf\", \"base64\": \"" + PDF + "\"}]}]}");
    }

    // ---- the jobs

    @Test
    public void schoolNameOnTheChildsRowVerifiesTheSchoolAndOpensIt() throws Exception {
        String phone = newPhone();
        // The child has a school name but no school_id, so tapping its school name opens
        // SchoolVerification. The second test passes school_id 901 and lands on SchoolActivity
        // directly.
        String child = addChild(signUp(phone, "parent"), "name", "Ravi", "school_name", "Green Valley", "class", "5", "section", "A");
        ParentHome home = logIn(phone, "pw1234", false, ParentHome.class);

        firstChildRow(home).findViewById(R.id.schoolname_child).performClick();
        SchoolVerification verify = open(SchoolVerification.class);
        pickSchool(verify, "Green");
        // 4711 is the seeded code of school 901, the only school whose name starts with "Green".
        type(verify, R.id.school_code, "4711");
        verify.findViewById(R.id.school_verify).performClick();

        SchoolActivity school = open(SchoolActivity.class);
        assertEquals("901", school.getIntent().getStringExtra("school_id"));
        assertEquals("Green Valley School", school.getIntent().getStringExtra("school_name"));
        // Verifying also stores the school id in the local database row of this child, looked up
        // by its child_id.
        assertEquals("901", ParentDBHelper.getInstance(RuntimeEnvironment.getApplication()).getSchool_id(child));
    }

    @Test
    public void schoolNotesOpenEachAttachmentInItsViewer() throws Exception {
        String phone = newPhone();
        addChild(signUp(phone, "parent"), "name", "Ravi", "school_name", "Green Valley School", "school_id", "901",
                "class", "5", "section", "A");
        ParentHome home = logIn(phone, "pw1234", false, ParentHome.class);

        firstChildRow(home).findViewById(R.id.schoolname_child).performClick();
        SchoolActivity school = open(SchoolActivity.class);
        ((GridView) school.findViewById(R.id.homeList)).performItemClick(null, 1, 1); // Home Work
        CategoryActivity category = open(CategoryActivity.class);
        ListView notes = category.findViewById(R.id.description_listview);
        // The list is read only once its adapter is set; reading the count earlier could fail on a
        // null adapter.
        waitFor(() -> notes.getAdapter() != null);
        // Only one note is seeded, and it matches the child's school, class and section.
        assertEquals(1, notes.getAdapter().getCount());
        notes.performItemClick(null, 0, 0);
        DescriptionActivity description = open(DescriptionActivity.class);
        assertEquals("Page 12", text(description, R.id.description_input));
        GridView attachments = description.findViewById(R.id.attachment_grid);
        // One grid cell for each of the three seeded attachments.
        assertEquals(3, attachments.getAdapter().getCount());

        // Position 0 is page12.txt, which opens in the text viewer.
        clickAttachment(attachments, 0);
        TextActivity textFile = open(TextActivity.class);
        waitFor(() -> text(textFile, R.id.textmsg).equals("Do 1 to 5\nCheck 6"));
        // As on a first start before storage is granted, the screen's folder is not there yet.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "school").delete());
        // The download succeeds although the school folder was just deleted, so the download step
        // itself must create the folder again.
        shadowOf(textFile).clickMenuItem(R.id.download_icon);
        waitFor(() -> "file downloaded".equals(ShadowToast.getTextOfLatestToast()));
        File saved = new File(Environment.getExternalStorageDirectory(), "school/page12.txt");
        // The saved file is compared as UTF-8 text, including the newline, against the seeded
        // text.
        assertEquals("Do 1 to 5\nCheck 6", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        clickAttachment(attachments, 1);
        AttachmentActivity image = open(AttachmentActivity.class);
        ImageView picture = image.findViewById(R.id.attachment_image);
        waitFor(() -> picture.getDrawable() != null);
        // A height of 3 shows the seeded image was decoded into the bitmap, not just any
        // placeholder.
        assertEquals(3, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());

        clickAttachment(attachments, 2);
        PdfViewActivity pdf = open(PdfViewActivity.class);
        ViewGroup pages = pdf.findViewById(R.id.pdf_pages);
        // PdfRenderer has no native side under Robolectric: the viewer shows the file's name and size.
        waitFor(() -> text(pdf, R.id.pdf_info).length() > 0);
        assertEquals(0, pages.getChildCount());
        assertEquals("notes.pdf\n327 bytes", text(pdf, R.id.pdf_info));
        // The PDF is saved in the same school folder as downloads, and its length agrees with the
        // 327 bytes in the info line.
        assertEquals(327, new File(Environment.getExternalStorageDirectory(), "school/notes.pdf").length());
    }

    @Test
    public void schoolListOpensVerificationForTheTappedSchool() throws Exception {
        // This child has no school fields, and the list screen is started directly with only
        // child_id and a lowercase school name.
        String child = addChild(signUp(newPhone(), "parent"), "name", "Ravi");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchoolList.class)
                .putExtra("child_id", child).putExtra("school_name", "green valley");
        ListView schools = Robolectric.buildActivity(SchoolList.class, intent).setup().get().findViewById(R.id.school_listview);
        int blueHill = 0;
        // Scans rows until one starts with "Blue Hill School", so the test depends on no fixed row
        // order. There is no bound, so the list must hold that row.
        while (!text(row(schools, blueHill), R.id.school_name).startsWith("Blue Hill School")) {
            blueHill++;
        }
        tap(schools, blueHill);

        // Tapping a school must start verification with that school's id and name and the same
        // child_id passed through.
        Intent next = nextStarted();
        assertEquals(SchoolVerification.class.getName(), next.getComponent().getClassName());
        assertEquals("902", next.getStringExtra("school_id"));
        assertEquals("Blue Hill School", next.getStringExtra("selected_school"));
        assertEquals(child, next.getStringExtra("child_id"));
    }

    // ---- the rules they rest on

    @Test
    public void aWrongSchoolCodeIsRefusedAndAnotherSchoolCanBePicked() throws Exception {
        String child = addChild(signUp(newPhone(), "parent"), "name", "Ravi");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchoolVerification.class)
                .putExtra("child_id", child).putExtra("school_name", "Green Valley");
        // Started directly, without logging in, with only the child and a school name in the
        // intent.
        SchoolVerification verify = Robolectric.buildActivity(SchoolVerification.class, intent).setup().get();
        pickSchool(verify, "Green");
        // 0000 matches neither seeded code, so the check must fail.
        type(verify, R.id.school_code, "0000");
        verify.findViewById(R.id.school_verify).performClick();

        waitFor(() -> "Wrong School code".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code starts no activity, so the parent stays on this screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // pickSchool leaves the name field disabled after a pick; after a wrong code it must be
        // enabled again so another school can be chosen.
        assertTrue(verify.findViewById(R.id.school_name_input).isEnabled());
        pickSchool(verify, "Blue");
        // 5822 is the seeded code of school 902, so the second attempt is accepted.
        type(verify, R.id.school_code, "5822");
        verify.findViewById(R.id.school_verify).performClick();
        assertEquals("Blue Hill School", open(SchoolActivity.class).getIntent().getStringExtra("school_name"));
    }

    // ---- helpers

    /** Types the start of a school's name and takes the first suggestion. */
    private static void pickSchool(SchoolVerification verify, String typed) {
        CustomAutoCompleteTextView field = verify.findViewById(R.id.school_name_input);
        // Suggestions can only be filtered once the field has its adapter.
        waitFor(() -> field.getAdapter() != null);
        field.requestFocus();
        field.setText(typed);
        waitFor(() -> field.getAdapter().getCount() == 1); // the suggestions left by the typed text
        field.showDropDown(); // what the field does itself once its window has focus
        waitFor(() -> true);
        // Selects the first and only suggestion; performCompletion then puts that selected row
        // into the field.
        field.setListSelection(0);
        waitFor(() -> field.getListSelection() == 0);
        field.performCompletion();
        assertFalse(field.isEnabled()); // the school is picked
    }

    /**
     * Builds a fresh cell with a null recycled view and clicks its pin without attaching it to the
     * grid. This works only if the adapter sets the pin's click listener inside getView.
     */
    private static void clickAttachment(GridView grid, int position) {
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.attachment_pin).performClick();
    }
}
