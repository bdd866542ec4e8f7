/*
 * Builds and shows platform AlertDialog and DatePickerDialog popups for messages, text or number
 * input, yes/no confirmation, single or multiple choice from a list, and date picking. Each method
 * makes a fresh builder from the given Context, attaches an inner listener that closes over the
 * caller's data (the EditText, the item list or a shared boolean array), and shows the dialog at
 * once. Results come back through the caller's listener only when the positive button is pressed.
 * The date picker is the exception: cancelling it also reports a date. No state lives between
 * calls.
 */
package com.drarirel.drarirel.shared.utils;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DialogUtil {

    /**
     * Same alert as the five-argument overload, with no dismiss callback.
     */
    public static void displayAlert(Context context, String title, String message, String buttonText) {
        displayAlert(context, title, message, buttonText, null);
    }

    /**
     * The button gets a null click listener because AlertDialog closes itself after any button
     * tap. onDismiss runs on every kind of closing, including back press or touch outside, not
     * only on the button.
     */
    public static void displayAlert(Context context, String title, String message, String buttonText, DialogInterface.OnDismissListener onDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(buttonText, null);
        if (onDismiss != null) builder.setOnDismissListener(onDismiss);
        builder.create().show();
    }

    /**
     * Shows a single-line text field filled with defaultVal and passes its current text, which may
     * be empty, to listener.onSubmit when the positive button is pressed. The negative button and
     * back press close the dialog without notifying the listener.
     */
    public static void displayInputDialog(
            Context context,
            String title,
            String defaultVal,
            String positiveButtonText,
            String negativeButtonText,
            IInputDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        // Set up the input
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(defaultVal);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With a null listener the positive button still closes the dialog, but the typed
                // text is discarded.
                if (listener != null) {
                    String value = input.getText().toString();
                    listener.onSubmit(value);
                }
            }
        });
        builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Works like displayInputDialog, but the field starts empty and masks what is typed.
     */
    public static void displayPasswordInputDialog(
            Context context,
            String title,
            String positiveButtonText,
            String negativeButtonText,
            IInputDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        // Set up the input
        final EditText input = new EditText(context);
        // The password variation needs TYPE_CLASS_TEXT in the same flags for the masking to apply.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    String value = input.getText().toString();
                    listener.onSubmit(value);
                }
            }
        });
        builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * The keyboard offers digits and a decimal point, but the value still reaches onSubmit as a
     * raw string that can be empty or fail to parse. The caller must do the parsing.
     */
    public static final void showDecimalInput(
            Context context,
            String title,
            String defaultVal,
            String positiveButtonText,
            String negativeButtonText,
            IInputDialogListener listener
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        // Set up the input
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(defaultVal);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    String value = input.getText().toString();
                    listener.onSubmit(value);
                }
            }
        });
        builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Each button closes the dialog first and then calls onOkPress or onCancelPress. Dismissing by
     * back press or by touching outside calls neither callback, because no cancel listener is set.
     */
    public static void showConfirmationDialog(
            Context context,
            String title,
            String message,
            String positiveButtonText,
            String negativeButtonText,
            IConfirmDialogListener listener
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        // Set up the buttons
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onOkPress();
                }
            }
        });
        builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancelPress();
                }
            }
        });

        builder.create().show();
    }

    /**
     * Titles come from each item's getDialogItemTitle in list order, so list position equals row
     * index. A selectedIndex of -1 starts with no row checked. There is no negative button, so the
     * only way out without submitting is to cancel the dialog.
     */
    public static void showSingleSelectionDialog(
            Context context,
            String title,
            final String positiveButtonText,
            final List<IDialogItem> items,
            int selectedIndex,
            final ISingleSelectionDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        int size = items.size();
        String[] titles = new String[size];
        for (int i=0; i<size; ++i) {
            titles[i] = items.get(i).getDialogItemTitle();
        }

        // Tapping a row only moves the radio check. The choice is read from the ListView when the
        // positive button is pressed.
        builder.setSingleChoiceItems(titles, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // getCheckedItemPosition returns -1 when no row is checked, so onSubmit can
                    // receive -1 along with the full item list.
                    int selIdx = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                    listener.onSubmit(items, selIdx);
                }
            }
        });

        builder.create().show();
    }

    /**
     * Every non-null entry of selectedIndices must lie in 0..items.size()-1, or the code throws
     * ArrayIndexOutOfBoundsException before the dialog shows. Null entries are skipped and
     * duplicates do no harm.
     */
    public static void showMultiSelectionDialog(
            Context context,
            String title,
            String positiveButtonText,
            final List<IDialogItem> items,
            Integer[] selectedIndices,
            final IMultiSelectionDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        int size = items.size();
        String[] titles = new String[size];
        // The dialog and the click listener share this array, and the positive button reads from
        // it. Items in selectedIndices start checked.
        final boolean[] checkedItems = new boolean[items.size()];
        for (int i=0; i<size; ++i) {
            titles[i] = items.get(i).getDialogItemTitle();
            checkedItems[i] = false;
        }
        if (selectedIndices != null) {
            for (Integer idx : selectedIndices) {
                if (idx != null) checkedItems[idx] = true;
            }
        }

        // Each tap writes the new checked state into checkedItems, so the positive button sees the
        // user's final state and not just the initial one.
        builder.setMultiChoiceItems(titles, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checkedItems[which] = isChecked;
            }
        });

        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // Collects the checked positions in ascending order. For example, checks
                    // [true, false, true] produce [0, 2], and no checks produce an empty list.
                    List<Integer> selections = new ArrayList<>();
                    int i = 0;
                    for (boolean item: checkedItems) {
                        if (item) {
                            selections.add(i);
                        }
                        i++;
                    }
                    listener.onSubmit(selections);
                }
            }
        });

        builder.create().show();
    }

    /**
     * date must be non-null. Its Calendar.MONTH value is zero-based, which is the form
     * DatePickerDialog expects, so no month adjustment is made. The min and max bounds are epoch
     * milliseconds and are applied only when non-null.
     */
    public static void showDateSelectionDialog(
            Context context,
            String title,
            Calendar date,
            Long minDateInMillis,
            Long maxDateInMillis,
            final DatePickerDialog.OnDateSetListener onDateSetListener) {
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);

        // The anonymous subclass lets the supplied title be restored after every date change
        // handled by the superclass.
        final DatePickerDialog dpd = new DatePickerDialog(context, onDateSetListener, year, month, day){
            @Override
            public void onDateChanged(final DatePicker view, final int year, final int month, final int day) {
                super.onDateChanged(view, year, month, day);
                if(title != null){
                    setTitle(title);
                }
            }
        };

        // Cancelling, including back press, calls onDateSetListener with the year, month and day
        // held in `date`.
        dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onDateSetListener != null) {
                    onDateSetListener.onDateSet(
                            dpd.getDatePicker(),
                            date.get(Calendar.YEAR),
                            date.get(Calendar.MONTH),
                            date.get(Calendar.DATE));
                }
            }
        });

        // With a null title the dialog keeps the title DatePickerDialog gives it.
        if(title != null){
            dpd.setTitle(title);
        }

        if (minDateInMillis != null) {
            dpd.getDatePicker().setMinDate(minDateInMillis);
        }

        if (maxDateInMillis != null) {
            dpd.getDatePicker().setMaxDate(maxDateInMillis);
        }

        dpd.show();
    }
}
