package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for android.support.v7.app.c, the support library's AlertDialog under its obfuscated
 * name, with its Builder c.a. It is the served android.support.v7.app.AlertDialog; the builder
 * hands each call on to that dialog's own setters.
 */
public class c extends AlertDialog
{
    c(Context context)
    {
        super(context);
    }

    /**
     * AlertDialog.Builder under its obfuscated name. Members, as the screens call them:
     * a() cancelable, a(View) view, a(CharSequence) title, b(CharSequence) message,
     * a(OnClickListener) / b(OnClickListener) positive ("OK") / negative ("Cancel") button,
     * a(CharSequence, OnClickListener) / b(CharSequence, OnClickListener) positive / negative
     * button with its text, a(OnCancelListener) cancel listener, b() create.
     */
    public static class a
    {
        private final c dialog;

        public a(Context context)
        {
            dialog = new c(context);
        }

        public a a()
        {
            dialog.setCancelable(true);
            return this;
        }

        public a a(View view)
        {
            dialog.setView(view);
            return this;
        }

        public a a(CharSequence title)
        {
            dialog.setTitle(title);
            return this;
        }

        public a b(CharSequence message)
        {
            dialog.setMessage(message);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener)
        {
            return a(dialog.getContext().getText(android.R.string.ok), listener);
        }

        public a b(DialogInterface.OnClickListener listener)
        {
            return b(dialog.getContext().getText(android.R.string.cancel), listener);
        }

        public a a(CharSequence text, DialogInterface.OnClickListener listener)
        {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
            return this;
        }

        public a b(CharSequence text, DialogInterface.OnClickListener listener)
        {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener)
        {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public c b()
        {
            return dialog;
        }
    }
}
