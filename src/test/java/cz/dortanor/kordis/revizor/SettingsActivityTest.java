/*
 * Robolectric test of the settings screen. An identity saved through DiskTicketManager before the
 * screen starts must fill its three fields, in the order name, company, number. Edited fields
 * saved with the button must be read back by getRevizorId, after which MainActivity is opened.
 */
package cz.dortanor.kordis.revizor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  @Test
  public void showsAndSavesIdentityThenOpensMainActivity() throws Exception {
    // Any activity serves as the context for saving; the identity is stored before
    // SettingsActivity is built so that its start can load it.
    DiskTicketManager.setRevizorId(Robolectric.setupActivity(Activity.class),
        new DiskTicketManager.RevizorId("Jan Novák", "Dopravní podnik", "1234"));
    SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
    TextView name = activity.findViewById(R.id.settings_name);
    TextView company = activity.findViewById(R.id.settings_company);
    TextView idnum = activity.findViewById(R.id.settings_idnum);
    assertEquals("Jan Novák", name.getText().toString());
    assertEquals("Dopravní podnik", company.getText().toString());
    assertEquals("1234", idnum.getText().toString());

    name.setText("Eva Malá");
    company.setText("Revizoři s.r.o.");
    idnum.setText("987");
    // Save must take the fields as edited at the click, not as they were loaded.
    activity.findViewById(R.id.settings_buttonSave).performClick();

    DiskTicketManager.RevizorId saved = DiskTicketManager.getRevizorId(activity);
    assertEquals("Eva Malá", saved.getName());
    assertEquals("Revizoři s.r.o.", saved.getCompany());
    assertEquals("987", saved.getIdnum());
    assertEquals(MainActivity.class.getName(), Host.awaitStartedActivity().getComponent().getClassName());
  }
}
