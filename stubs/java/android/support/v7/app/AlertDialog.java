// Stand-in for the Android support library's AlertDialog: its Builder hands the work to the
// framework's android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder {

        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** Sets the title from a string resource. */
        public Builder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** Sets the dialog's content view. */
        public Builder setView(View view) {
            builder.setView(view);
            return this;
        }

        /** Sets the positive button's text resource and listener. */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        /** Sets the message. */
        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Sets the negative button's text resource and listener. */
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog (not shown yet). */
        public android.app.AlertDialog create() {
            return builder.create();
        }
    }
}
