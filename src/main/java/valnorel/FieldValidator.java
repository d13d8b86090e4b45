/*
 * Accumulates required-field checks: each validateField call ANDs in whether an EditTextPreference
 * has text or a ListPreference has a value, and appends the title of each empty one to a message.
 * Other preference types are ignored, and once a check fails valid stays false.
 */
package valnorel;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.voxsun.www.R;

public class FieldValidator {

  private boolean valid = true;

  private final String missingFieldsTitle;

  private StringBuilder message;

  public FieldValidator(Context context) {
    missingFieldsTitle = (String) context.getText(R.string.toast_some_fields_are_missing);
    // The message starts with the missing-fields title, and each missing field adds a line, giving
    // for example the title, a blank line, then " - Host".
    message = new StringBuilder(missingFieldsTitle + "\n");
  }

  public void validateField(Preference pref) {
    if (pref instanceof EditTextPreference) {
      valid &= !isEmptyText((EditTextPreference) pref);
    } else if (pref instanceof ListPreference) {
      valid &= hasListValue((ListPreference) pref);
    }
  }

  public boolean isValid() {
    return valid;
  }

  public String getMessage() {
    return message.toString();
  }

  protected boolean isEmptyText(EditTextPreference pref) {
    boolean empty = false;
    if (pref.getText() == null || pref.getText().equals("")) {
      appendMissingTitle(pref);
      empty = true;
    }
    return empty;
  }

  protected boolean hasListValue(ListPreference pref) {
    boolean valid = true;
    if (pref.getValue() == null || pref.getValue().equals("")) {
      appendMissingTitle(pref);
      valid = false;
    }
    return valid;
  }

  private void appendMissingTitle(Preference pref) {
    message.append("\n - " + pref.getTitle());
  }


}
