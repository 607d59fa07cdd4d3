/*
 * Builds the app's dialogs from one DialogFragment, choosing the content by the layout resource id
 * stored in the arguments bundle. A static factory packs the layout, style, title, message and
 * button ids, the cancelable flag and an optional survey payload or string array into the
 * arguments. onAttach binds the host activity as the action listener, onCreate unpacks the
 * arguments and opens the survey database, and onCreateDialog inflates the layout and wires its
 * buttons. Buttons either dismiss, report back through DialogActionListener, or act on the host
 * cast to SurveyList or DirectII, such as renaming a survey's table or exporting KML. When no
 * layout is given, a plain title, message and button dialog is built instead.
 */
package com.torlenex.android.landcalculator;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import app.survey.DatabaseProvider;
import app.survey.DensityUtils;
import app.survey.KmlExporter;
import app.survey.PurchasePromptSheet;
import survey.SurveyWrapper;
import geo.Datum;
import org.gavaghan.geodesy.Ellipsoid;

public class CalcDialogFragment extends DialogFragment {
    /**
     * Host callbacks: which of the two methods fires, together with the layout and message ids
     * passed, tells the host which dialog and which button was used. The host activity must
     * implement this, because onAttach casts to it without checking.
     */
    public interface DialogActionListener {
        void onPrimaryAction(int layoutResId, int messageResId);
        void onSecondaryAction(int layoutResId, int messageResId);
    }
    /**
     * Marker interface with no methods; onAttach stores the host in callbacks only when the host
     * implements it.
     */
    public interface OptionalCallbacks {
    }
    /**
     * Receives the area unit picked in the dialog_choose_unit layout. It is set only when the host
     * implements it, and only that dialog's OK button calls it.
     */
    public interface OnUnitSelectedListener {
        void onUnitSelected(Datum selectedUnit);
    }
    /**
     * Set in onAttach from the host context; every listener call in this class goes to the
     * activity the fragment is attached to.
     */
    private DialogActionListener listener;
    private CalcDialogFragment.OnUnitSelectedListener unitListener;
    /**
     * -1 means "not set" for this id and the resource ids below. A -1 layout selects the plain
     * message dialog, and a -1 title, message, style or button id is simply skipped when building.
     */
    private int layoutResId = -1;
    private int titleResId = -1;
    private int messageResId = -1;
    private int styleResId = -1;
    private int negButtonResId = -1;
    private int posButtonResId = -1;
    /**
     * Survey that the list-item and rename dialogs act on. onCreate reads it from the arguments,
     * and it is null when the fragment came from a factory without a payload.
     */
    SurveyWrapper surveyWrapper = null;
    /**
     * Only the dialog_measure_on_map layout reads this, and it shows element 0, so that dialog
     * must be created through newInstanceWithStrings with at least one string.
     */
    private String[] argStrings = null;
    /**
     * Defaults to true and is overwritten from the arguments in onCreate before onCreateDialog
     * applies it.
     */
    private boolean cancelable = true;
    private CalcDialogFragment.OptionalCallbacks callbacks = null;
    /**
     * Survey database from DatabaseProvider, fetched in onCreate. The rename dialog renames survey
     * tables and updates SurveyTable rows through it.
     */
    SQLiteDatabase database;




    /**
     * Creates a fragment whose settings travel in the arguments bundle, so they are restored when
     * the framework recreates the fragment. onCreate reads them back under the same keys, with -1
     * and true as defaults; pass -1 for any id the dialog should not use.
     */
    public static CalcDialogFragment newInstance(int layoutResId, int styleResId, int titleResId, int messageResId, int posButtonId, int negButtonId, boolean cancelable) {
        CalcDialogFragment fragment = new CalcDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dlg_lo_res_key", layoutResId);
        args.putInt("dlg_msg_key", messageResId);
        args.putInt("dlg_ttl_key", titleResId);
        args.putInt("dlg_styl_key", styleResId);
        args.putInt("pos_but_key", posButtonId);
        args.putInt("neg_but_key", negButtonId);
        args.putBoolean("cancelable_key", cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newInstance, but also stores a SurveyWrapper parcelable under srvy_wrpr_key. The
     * survey-list and rename layouts read surveyWrapper.surveyName and tableName, so they need
     * this factory.
     */
    public static CalcDialogFragment newInstanceWithPayload(int layoutResId, int styleResId, int titleResId, int messageResId, int posButtonId, int negButtonId, boolean cancelable, SurveyWrapper surveyWrapper) {
        CalcDialogFragment fragment = new CalcDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dlg_lo_res_key", layoutResId);
        args.putInt("dlg_msg_key", messageResId);
        args.putInt("dlg_ttl_key", titleResId);
        args.putInt("dlg_styl_key", styleResId);
        args.putInt("pos_but_key", posButtonId);
        args.putInt("neg_but_key", negButtonId);
        args.putBoolean("cancelable_key", cancelable);
        args.putParcelable("srvy_wrpr_key", surveyWrapper);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newInstance, but also stores a string array that onCreate places in argStrings. The
     * measure-on-map layout needs this factory.
     */
    public static CalcDialogFragment newInstanceWithStrings(int layoutResId, int styleResId, int titleResId, int messageResId, int posButtonId, int negButtonId, boolean cancelable, String[] argStrings) {
        CalcDialogFragment fragment = new CalcDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dlg_lo_res_key", layoutResId);
        args.putInt("dlg_msg_key", messageResId);
        args.putInt("dlg_ttl_key", titleResId);
        args.putInt("dlg_styl_key", styleResId);
        args.putInt("pos_but_key", posButtonId);
        args.putInt("neg_but_key", negButtonId);
        args.putBoolean("cancelable_key", cancelable);
        args.putStringArray("str_array_key", argStrings);
        fragment.setArguments(args);
        return fragment;
    }

    private void onDismissClick(View v) {
        dismiss();
    }
    private void onCloseClick(View v) {
        dismiss();
    }
    /**
     * Reports the export picker's select button as a secondary action tagged with
     * dialog_pick_survey_for_export, with -1 for the message id, and then closes.
     */
    private void onSelectClick(View v) {
        listener.onSecondaryAction(R.layout.dialog_pick_survey_for_export, -1);
        dismiss();
    }
    private void onSkipClick(View v) {
        dismiss();
    }
    /**
     * Passes the fragment's own layout id, so a host that shows several layouts through the
     * generic path can tell them apart; -1 signals that no message id applies.
     */
    private void onPrimaryLayoutClick(View v) {
        listener.onPrimaryAction(layoutResId, -1);
        dismiss();
    }
    private void onSecondaryLayoutClick(View v) {
        listener.onSecondaryAction(layoutResId, -1);
        dismiss();
    }
    /**
     * In the plain message dialog, the negative button maps to onPrimaryAction and the positive
     * button to onSecondaryAction. Each passes the layout id (-1 here) and the message id, so the
     * host identifies the dialog by its message.
     */
    private void onNegativeButton(DialogInterface dialog, int which) {
        listener.onPrimaryAction(layoutResId, messageResId);
        dismiss();
    }
    private void onPositiveButton(DialogInterface dialog, int which) {
        listener.onSecondaryAction(layoutResId, messageResId);
        dismiss();
    }
    /**
     * In the edit-name layout, save reports as a secondary action and cancel (the next method) as
     * a primary one, both tagged with dialog_edit_name.
     */
    private void onSaveClick(View v) {
        listener.onSecondaryAction(R.layout.dialog_edit_name, -1);
        dismiss();
    }
    private void onCancelClick(View view) {
        listener.onPrimaryAction(R.layout.dialog_edit_name, -1);
        dismiss();
    }

    /**
     * Decides whether the ad-removal purchase is owned. It starts from the appIsPurchased flag in
     * the purchase_pref preferences, then reads productId values from the purchaseDb history table
     * and turns the result true when one equals purchase_ads3. A missing or destroyed activity
     * counts as not purchased, so the export path shows the purchase prompt.
     */
    private boolean isAdsPurchased(Activity activity) {
        if (activity == null || activity.isDestroyed()) {
            return false;
        }

        SharedPreferences settings = activity.getSharedPreferences("purchase_pref", android.content.Context.MODE_PRIVATE);
        boolean appIsPurchased = settings.getBoolean("appIsPurchased", false);

        // Opens or creates the private purchaseDb and makes sure the history table exists, so the
        // SELECT below also works on a first run with nothing recorded.
        SQLiteDatabase purchaseDb = activity.getApplicationContext().openOrCreateDatabase("purchaseDb", Context.MODE_PRIVATE, null);
        purchaseDb.execSQL("CREATE TABLE IF NOT EXISTS history(_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, developerPayload TEXT, purchaseTime INTEGER)");
        Cursor cursor = purchaseDb.rawQuery("SELECT * FROM history", null);

        String productId = "";
        boolean isPurchased = appIsPurchased;

        // On an empty history table moveToFirst returns false, so the result stays whatever the
        // preference flag said.
        if (cursor.moveToFirst()) {
            while (productId == "") {
                productId = cursor.getString(cursor.getColumnIndexOrThrow("productId"));
                if (productId.equals("purchase_ads3")) {
                    isPurchased = true;
                    break;
                }
                cursor.moveToNext();
            }
        }

        if (productId.equals("purchase_ads3")) {
            isPurchased = true;
        }

        // Both the cursor and this database handle are opened on every call, so both are closed
        // here before returning.
        cursor.close();
        purchaseDb.close();
        return isPurchased;
    }
    /**
     * Returns the raw pixel width of the default display, used to size the old rating image. It
     * needs the fragment attached, because getActivity() is used directly.
     */
    private int getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
    /**
     * Builds the dialog for the layout chosen in the arguments. The style id picks the AlertDialog
     * theme. With a layout set, the view is inflated and an if/else chain on layoutResId wires
     * that layout's buttons; any other layout falls back to generic primary/secondary buttons.
     * With no layout, the title, message and buttons are set on the builder. After create, only
     * the measure-on-map dialog gets its window width changed.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder;
        if (styleResId != -1) {
            builder = new AlertDialog.Builder(getActivity(), styleResId);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        // Applies the flag to the fragment, which controls whether back press or an outside touch
        // cancels the shown dialog.
        setCancelable(cancelable);
        // Default preferences; only the new rating dialog uses them, to record appRated.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (this.layoutResId != -1) {
            ViewGroup nullParent = null;
            // Inflated with a null parent because the AlertDialog supplies the container when
            // setView attaches the view.
            final View view = requireActivity().getLayoutInflater().inflate(layoutResId, nullParent);
            builder.setView(view);

            if (layoutResId == R.layout.first_page_dialog) {
                Button dismissBtn = view.findViewById(R.id.btn_ok);
                dismissBtn.setOnClickListener(v -> onDismissClick(v));
            }
            else if (layoutResId == R.layout.dialog_terms_of_service) {
                view.findViewById(R.id.btn_Close)
                        .setOnClickListener(v -> onCloseClick(v));
            }
            else if (layoutResId == R.layout.dialog_pick_survey_for_export) {
                Button selectBtn = view.findViewById(R.id.btn_select);
                selectBtn.setOnClickListener(v -> onSelectClick(v));
                Button skipBtn = view.findViewById(R.id.btn_skip);
                skipBtn.setOnClickListener(v -> onSkipClick(v));
            } else if (layoutResId == R.layout.dialog_import) {
                Button secondaryBtn = view.findViewById(R.id.btn_EntireID);
                secondaryBtn.setOnClickListener(v -> onSecondaryLayoutClick(v));
                Button primaryBtn = view.findViewById(R.id.btn_import_segmentsID);
                primaryBtn.setOnClickListener(v -> onPrimaryLayoutClick(v));
            } else if (layoutResId == R.layout.dialog_edit_name) {
                Button saveBtn = view.findViewById(R.id.btn_saveId);
                saveBtn.setOnClickListener(v -> onSaveClick(v));
                Button cancelBtn = view.findViewById(R.id.btn_cancelID);
                cancelBtn.setOnClickListener(v -> onCancelClick(v));
            } else if (layoutResId == R.layout.dialog_advise_rating) {
                // Three choices: cancel only closes; never also finishes the host activity; rate
                // stores appRated with a synchronous commit before opening the store listing, so
                // the flag is written even if the app leaves the foreground.
                Activity activity = requireActivity();
                view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();

                    }
                });
                view.findViewById(R.id.button_never).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                        dismiss();

                    }
                });
                view.findViewById(R.id.button_rate_app).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settings.edit().putBoolean("appRated", true).commit();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.landcalculator"));
                        startActivity(intent);
                        dismiss();
                    }
                });
            } else if (layoutResId == R.layout.dialog_advise_rating_old) {
                Activity activity = requireActivity();
                int screenWidth = getScreenWidth();
                // The image spans 95% of the screen width minus an 11 dp margin, and its height
                // keeps the 492:240 ratio. Example: on a 1080 px screen, 1080 * .95 gives 1026; if
                // 11 dp converts to 33 px, the width is 993 and the height is 993 * 240 / 492 =
                // 484 after integer division.
                int imageWidth = (int) (screenWidth * .95);
                ImageView imageView = view.findViewById(R.id.rate_image);
                LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                imgParams.width = imageWidth - DensityUtils.dpToPixels(11.0f, activity);
                imgParams.height = imgParams.width * 240 / 492;
                Button noThanks = view.findViewById(R.id.button_never);
                noThanks.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                        // The dialog is dismissed first and then the host activity is finished, so
                        // "no thanks" leaves the screen entirely. The rate button below opens the
                        // store without closing the dialog.
                        activity.finish();
                    }
                });
                Button rateNowButton = view.findViewById(R.id.button_rate_app);
                rateNowButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.landcalculator"));
                        activity.startActivity(intent);
                    }
                });
                Button shareButton = view.findViewById(R.id.button_share);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Plain-text share through a chooser; the flag keeps the chosen share app
                        // from staying in this task when the task is reset.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Great app for land area and perimeter!");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_string));
                        startActivity(Intent.createChooser(shareIntent, "Share Land Calculator"));
                    }
                });
                ImageView cancelDialog = view.findViewById(R.id.cancel);
                cancelDialog.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            } else if (layoutResId == R.layout.privacy_dialog) {
                WebView wv = view.findViewById(R.id.browser);
                // Only the language code of the default locale selects the page, and English is
                // the fallback for any language not listed. country is the country code of
                // Locale.TRADITIONAL_CHINESE ("TW"), used to separate the two Chinese pages.
                String language = Locale.getDefault().getLanguage();
                String country = Locale.TRADITIONAL_CHINESE.getCountry();
                String page = "file:///android_asset/privacy/polaris_gps_user_privacy_en.html";

                Locale portuguese = new Locale("pt");
                Locale spanish = new Locale("es");
                Locale french = new Locale("fr");
                Locale italian = new Locale("it");
                Locale german = new Locale("de");
                Locale russian = new Locale("ru");
                Locale japanese = new Locale("ja");
                Locale chinese = new Locale("zh");
                Locale taiwanese = new Locale("zh", country);
                if (language.equals(portuguese.getLanguage())) {
                    page = "file:///android_asset/privacy/polaris_gps_user_privacy_pt.html";
                } else if (language.equals(spanish.getLanguage())) {
                    page = "file:///android_asset/privacy/polaris_gps_user_privacy_es.html";
                } else if (language.equals(french.getLanguage())) {
                    page = "file:///android_asset/privacy/polaris_gps_user_privacy_fr.html";
                } else if (language.equals(italian.getLanguage())) {
                    page = "file:///android_asset/privacy/polaris_gps_user_privacy_it.html";
                } else if (language.equals(german.getLanguage())) {
                    page = "file:///android_asset/privacy/polaris_gps_user_privacy_de.html";
                } else if (language.equals(russian.getLanguage())) {
                    page = "file:///android_asset/privacy/polaris_gps_user_privacy_ru.html";
                } else if (language.equals(japanese.getLanguage())) {
                    page = "file:///android_asset/privacy/polaris_gps_user_privacy_ja.html";
                } else if (language.equals(chinese.getLanguage()) && !Locale.getDefault().getCountry().equals(country)) {
                    page = "file:///android_asset/privacy/polaris_gps_user_privacy_zh.html";
                }else if (language.equals(taiwanese.getLanguage())) {
                    page = "file:///android_asset/privacy/polaris_gps_user_privacy_zh_tw.html";
                }

                wv.loadUrl(page);
                Button okButton = view.findViewById(R.id.button_okId);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                    }
                });
             }  else if (layoutResId == R.layout.dialog_export_kml_file) {
                 // Both buttons forward to the host with this layout id and -1: cancel as a
                 // secondary action and export as a primary one. The host does the actual export.
                 view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         listener.onSecondaryAction(layoutResId, -1);
                         dismiss();
                     }
                 });
                 view.findViewById(R.id.btn_export).setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         listener.onPrimaryAction(layoutResId, -1);
                         dismiss();
                     }
                 });
            } else if (layoutResId == R.layout.dialog_export_kml) {
                final Activity activity = requireActivity();
                final CheckBox exportFullPath = view.findViewById(R.id.btn_export_full_path);
                // The full-path checkbox is made visible here, and its state is read only when
                // export is tapped.
                exportFullPath.setVisibility(View.VISIBLE);
                view.findViewById(R.id.btn_export2me).setOnClickListener(new View.OnClickListener() {
                                                                             public void onClick(View v) {
                                                                                 boolean withFullPath = exportFullPath.isChecked();
                                                                                 // Exports into
                                                                                 // Documents/Land_Calculator/Exported_Work on shared
                                                                                 // storage. If the folder neither exists nor can be
                                                                                 // created, nothing is written and the dialog just
                                                                                 // closes.
                                                                                 File folder = new File(Environment.getExternalStorageDirectory(), "Documents/Land_Calculator/Exported_Work/");
                                                                                 if (folder.isDirectory() || folder.mkdirs()) {
                                                                                     Date d = new Date();
                                                                                     CharSequence date_and_time = DateFormat.getDateTimeInstance().format(d);
                                                                                     // The file name is the current date-time text with
                                                                                     // every character other than word characters, dots
                                                                                     // and hyphens turned into underscores. Each
                                                                                     // non-overlapping "__" is then collapsed once, so a
                                                                                     // comma followed by a space (", " to "__") becomes a
                                                                                     // single "_". A second export in the same minute or
                                                                                     // second can produce the same name.
                                                                                     String kml_file_name = date_and_time.toString().replaceAll("[^\\w.-]", "_").replace("__", "_") + ".kml";

                                                                                     final File file = new File(folder, kml_file_name);
                                                                                     // Any failure, whether creating the file or
                                                                                     // exporting, only shows the error_saving toast; the
                                                                                     // dialog is still dismissed afterwards.
                                                                                     try {
                                                                                         file.createNewFile();
                                                                                         KmlExporter kmlExporter = new KmlExporter(activity, file, withFullPath, false, null);
                                                                                         kmlExporter.export();
                                                                                     } catch (Exception e) {
                                                                                         Toast.makeText(activity, R.string.error_saving, Toast.LENGTH_LONG).show();
                                                                                     }
                                                                                 }
                                                                                 dismiss();
                                                                             }


                                                                         }
                );
            } else if (layoutResId == R.layout.survey_list_custom_dialog) {
                // This layout is shown only over the survey list, since the host is cast to
                // SurveyList; the title shows the payload survey's name.
                final SurveyList suveyList = (SurveyList) requireActivity();
                TextView title = view.findViewById(R.id.title);
                title.setText(surveyWrapper.surveyName);


                view.findViewById(R.id.view_file).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Taps are ignored while the list activity's resumed flag is false, so
                        // nothing is started or shown from a screen that is not in front.
                        if (!suveyList.resumed) {
                            return;
                        }

                        Intent intent = new Intent(suveyList, ViewSurvey.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("surveyName", surveyWrapper.surveyName);
                        bundle.putString("tableName", surveyWrapper.tableName);
                        intent.putExtras(bundle);
                        // Opens the survey viewer with its name and table name; the result returns
                        // to the list with request code 2.
                        suveyList.startActivityForResult(intent, 2);
                        suveyList.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        dismiss();
                    }
                });
                view.findViewById(R.id.edit_name).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!suveyList.resumed) {
                            return;
                        }

                        // While the walking-survey recording service runs, renaming is blocked. A
                        // plain message dialog (no layout, so the no-layout branch builds it)
                        // explains why, and this list dialog stays open.
                        if (WalkingSurvey.isServiceRunning(WalkingSurveyRecordingService.class, suveyList)) {
                            newInstance(-1,
                                    R.style.simple_dialog, -1, R.string.walking_survey_recording, R.string.expl_dlg_ok, -1,
                                    true).show(suveyList.getSupportFragmentManager(), "no_edts_allwd_dlg");
                            return;
                        }
                        // Replaces this dialog with the full-screen rename dialog. It uses the
                        // same survey payload, so the rename dialog knows the old name and table.
                        CalcDialogFragment scrollingDialog = CalcDialogFragment.newInstanceWithPayload(R.layout.new_survey_dialog,
                                R.style.full_screen_dialog, -1, -1, -1, -1, true, surveyWrapper);
                        scrollingDialog.show(suveyList.getSupportFragmentManager(), "edit_name_dlg");
                        dismiss();
                    }
                });
                // Deletion is handed to DeleteSurveyOnClickListener, which receives this fragment
                // and the list activity.
                view.findViewById(R.id.delete).setOnClickListener(new DeleteSurveyOnClickListener(this, suveyList));

                view.findViewById(R.id.export_to_google_earth).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!suveyList.resumed) {
                            return;
                        }

                        // Without the purchase, the purchase sheet is shown, this dialog closes
                        // and no export happens.
                        if (!isAdsPurchased(suveyList)) {
                            PurchasePromptSheet purchaseDialogFragment = PurchasePromptSheet.newInstance();
                            purchaseDialogFragment.show(suveyList.getSupportFragmentManager(), PurchasePromptSheet.TAG);
                            dismiss();
                            return;
                        }
                        boolean earthInstalled = SurveyList.isPackageInstalled("com.google.earth", suveyList);
                        if (earthInstalled) {
                            // Below Android 13, writing to shared storage needs
                            // WRITE_EXTERNAL_STORAGE. Without it, the list activity requests the
                            // permission, nothing is exported on this tap, and the dialog stays
                            // open.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(suveyList, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                suveyList.requestStoragePermission();
                                return;
                            }
                            String kml_file_name;

                            boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
                            if (isSDPresent) {
                                // Ensures the export folder exists. The result of mkdirs is not
                                // checked; createNewFile below fails quietly if the folder is
                                // missing.
                                new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Documents/Land_Calculator/Exported_Work/").mkdirs();
                                kml_file_name = "google_earth.kml";
                                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Documents/Land_Calculator/Exported_Work/" + kml_file_name);
                                // The fixed name google_earth.kml means each export replaces the
                                // last one: the old file is deleted and an empty one created
                                // before KmlExporter writes into it.
                                if (file.exists()) {
                                    try {
                                        file.delete();
                                    } catch (Exception e) {
                                    }
                                }
                                try {
                                    file.createNewFile();
                                } catch (IOException e1) {

                                }
                                // Exports only this survey by passing its name, whereas the
                                // dialog_export_kml export passes null.
                                KmlExporter kmlExporter = new KmlExporter(suveyList, file, false, true, surveyWrapper.surveyName);
                                kmlExporter.export();
                                dismiss();
                            } else {
                                // No mounted external storage: an error alert built on the list
                                // activity is shown, and its OK button closes both the alert and
                                // this fragment.
                                AlertDialog.Builder builder = new AlertDialog.Builder(suveyList, R.style.simple_dialog);
                                builder.setMessage(suveyList.getString(R.string.sd_not_found));
                                builder.setTitle(suveyList.getString(R.string.device_sd_error));

                                AlertDialog alert = builder.create();
                                alert.setButton(Dialog.BUTTON_POSITIVE, suveyList.getString(R.string.expl_dlg_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!suveyList.resumed) {
                                            return;
                                        }

                                        dialog.dismiss();
                                        dismiss();
                                    }

                                });
                                alert.show();
                            }
                        } else {
                            // The package is not installed: an alert offers the store page. OK
                            // closes both dialogs and opens the listing; cancel closes both.
                            AlertDialog.Builder builder = new AlertDialog.Builder(suveyList, R.style.simple_dialog);

                            builder.setTitle(suveyList.getString(R.string.goog_earth));
                            builder.setMessage(suveyList.getString(R.string.goog_earth_dsp));
                            builder.setPositiveButton(suveyList.getString(R.string.expl_dlg_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!suveyList.resumed) {
                                                return;
                                            }

                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.earth"));
                                            dialog.dismiss();
                                            dismiss();
                                            suveyList.startActivity(intent);
                                        }
                                    });
                            builder.setNegativeButton(suveyList.getString(R.string.expl_dlg_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!suveyList.resumed) {
                                                return;
                                            }
                                            dialog.dismiss();
                                            dismiss();
                                        }
                                    });
                            builder.create().show();
                        }
                        // Every path that reaches here closes this list dialog, including the ones
                        // that just showed an alert; those alerts are separate dialogs built on
                        // the list activity.
                        dismiss();
                    }
                });
            } else if (layoutResId == R.layout.new_survey_dialog) {
                final SurveyList suveyList = (SurveyList) requireActivity();

                // Keeps the name before editing; the SurveyTable update below finds the row by
                // this name, so it must match the stored SurveyName.
                final String oldSurveyName = surveyWrapper.surveyName;
                final EditText etSurveyName = view.findViewById(R.id.etSurveyName);
                if (oldSurveyName != null && oldSurveyName.length() > 0) {
                    etSurveyName.setText(oldSurveyName);
                }
                // Focus goes to the name field with a visible cursor, so the user can type
                // immediately.
                etSurveyName.requestFocus();
                etSurveyName.setCursorVisible(true);


                final Button okButton = view.findViewById(R.id.ok_button);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!suveyList.resumed) {
                            return;
                        }

                        // Quotes and commas are removed, and parentheses become underscores.
                        // Example: Plot "A", (North) becomes Plot A _North_. This cleaned text is
                        // stored as the display name.
                        String inputString = etSurveyName.getText().toString();
                        inputString = inputString.replace("'", "");
                        inputString = inputString.replace("\"", "");
                        inputString = inputString.replace(",", "");
                        inputString = inputString.replace('(', '_');
                        inputString = inputString.replace(')', '_');
                        final String[] whereArgs = {oldSurveyName};
                        // Empty input does nothing, and the rename dialog stays open.
                        if (inputString.length() > 0) {
                            // surveyExists checks the display name, and tableExists below checks
                            // the derived table name, because different names can clean to the
                            // same table. For example, "A B" and "AB" both give AB.
                            if (!suveyList.surveyExists(inputString)) {
                                String table_name = inputString.replaceAll(" ", "");
                                // Input made only of spaces leaves an empty table name, so the tap
                                // returns without any message.
                                if (table_name.length() == 0) {
                                    return;
                                }
                                // A leading digit gets an underscore prefix, for example "2nd
                                // field" becomes "_2ndfield".
                                if (table_name.charAt(0) >= '0' && table_name.charAt(0) <= '9') {
                                    table_name = "_" + table_name;
                                }
                                // Each replace swaps every occurrence of the offending character
                                // and keeps the length, so lastIndex stays valid during the loop.
                                // Example: "_2nd-field" becomes "_2nd_field", and letters above
                                // 'z' such as é also become '_'.
                                int lastIndex = table_name.length() - 1;
                                // Replace every character that is not a letter, digit or underscore
                                for (int i = 0; i <= lastIndex; i++) {
                                    if (table_name.charAt(i) < '0'
                                            || table_name.charAt(i) > 'z'
                                            || (table_name.charAt(i) > '9' && table_name.charAt(i) < 'A')
                                            || (table_name.charAt(i) > 'Z' && table_name.charAt(i) < '_')
                                            || (table_name.charAt(i) > '_' && table_name.charAt(i) < 'a')) {
                                        table_name = table_name.replace(table_name.charAt(i), '_');
                                    }
                                }
                                if (!suveyList.tableExists(table_name)) {
                                    String oldTable_name = surveyWrapper.tableName;
                                    try {
                                        // Renames the survey's data table in place. Any
                                        // SQLiteException here shows the text-too-long alert and
                                        // returns before SurveyTable is touched, so the row never
                                        // points at a table that was not renamed.
                                        database.execSQL("ALTER TABLE " + oldTable_name + " RENAME TO " + table_name);
                                    } catch (SQLiteException e) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(suveyList);
                                        builder.setTitle(R.string.text_too_long);
                                        builder.setMessage(R.string.name_too_long);
                                        builder.setCancelable(false);
                                        // The alert cannot be cancelled, and its OK button empties
                                        // the name field through clearText so the user can type a
                                        // shorter name.
                                        builder.setPositiveButton(R.string.expl_dlg_ok, (dialog, which) -> clearText(etSurveyName, dialog, which));

                                        builder.show();
                                        return;

                                    }

                                    // Points the SurveyTable row found by the old name at the new
                                    // display name and table name; loadSurveys then refreshes the
                                    // list before this dialog closes.
                                    ContentValues cv = new ContentValues();
                                    cv.put("SurveyName", inputString);
                                    cv.put("RelatedTableName", table_name);
                                    database.update("SurveyTable", cv, "SurveyName =?", whereArgs);
                                    suveyList.loadSurveys();
                                    dismiss();
                                } else {
                                    // A table-name clash shows the same "already exists" message
                                    // as a display-name clash and leaves the rename dialog open.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(suveyList, R.style.simple_dialog);
                                    builder.setTitle(R.string.name_exists);
                                    builder.setMessage(inputString + " " + suveyList.getString(R.string.already_exists));
                                    builder.setPositiveButton(R.string.expl_dlg_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInt, int i) {
                                            dialogInt.dismiss();
                                        }

                                    });
                                    builder.show();

                                }

                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(suveyList, R.style.simple_dialog);
                                builder.setTitle(R.string.name_exists);
                                builder.setMessage(inputString + " " + suveyList.getResources().getString(R.string.already_exists));
                                builder.setPositiveButton(R.string.expl_dlg_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                    }

                                });
                                builder.show();
                            }
                        }
                    }

                    // Clears the name field only while this fragment's dialog is still showing,
                    // then closes the error alert either way.
                    private void clearText(EditText etSurveyName, DialogInterface dialog, int which) {
                        if (getDialog() != null && getDialog().isShowing() && etSurveyName != null) {
                            try {
                                etSurveyName.setText("");
                            } catch (Exception e) {
                            }
                        }
                        dialog.dismiss();

                    }
                });
            } else if (layoutResId == R.layout.dialog_measure_on_map) {
                // Shown over DirectII: element 0 of argStrings is the displayed text, and map-it
                // asks the activity to map the result with a null argument, only while the
                // activity is resumed.
                final DirectII directII = (DirectII) requireActivity();
                TextView textView = view.findViewById(R.id.text_size_entry);
                textView.setText(argStrings[0]);
                Button mapItButton = view.findViewById(R.id.map_it);
                mapItButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!directII.resumed) {
                            return;
                        }

                        directII.mapResult(null);
                        dismiss();
                    }
                });
            } else if (layoutResId == R.layout.select_datum) {
                // The ellipsoids in the order select_datum lists them
                final Ellipsoid[] ellipsoids = {Ellipsoid.WGS84, Ellipsoid.GRS80, Ellipsoid.GRS67, Ellipsoid.ANS,
                        Ellipsoid.WGS72, Ellipsoid.Clarke1858, Ellipsoid.Clarke1880, Ellipsoid.Sphere};
                // Radio buttons must appear in the same order as the ellipsoids array, because
                // positions are matched both ways. Opening the dialog checks the child at the
                // index of the current datum, and OK converts the checked child's index back to an
                // ellipsoid.
                final DirectII directII = (DirectII) requireActivity();
                final RadioGroup radioGroup = view.findViewById(R.id.radio_group);
                radioGroup.check(radioGroup.getChildAt(java.util.Arrays.asList(ellipsoids).indexOf(directII.datum)).getId());
                view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
                    directII.onDatumSelected(ellipsoids[radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()))]);
                    dismiss();
                });
            } else if (layoutResId == R.layout.dialog_choose_unit) {
                builder.setTitle(R.string.choose_unit);
                final RadioGroup radioGroup = view.findViewById(R.id.radio_group);
                // Acres is preselected, so OK always has a checked button unless the user clears
                // the group.
                radioGroup.check(R.id.btn_acres);

                Button okButton = view.findViewById(R.id.btn_ok);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Datum selectedUnit;
                        // Maps each radio button id to its Datum unit. An id not listed here,
                        // including no selection, closes the dialog without calling the listener.
                        switch (radioGroup.getCheckedRadioButtonId()) {
                            case R.id.btn_square_feet:
                                selectedUnit = Datum.SQUARE_FEET;
                                break;

                            case R.id.btn_acres:
                                selectedUnit = Datum.ACRES;
                                break;

                            case R.id.btn_hectares:
                                selectedUnit = Datum.HECTARES;
                                break;

                            case R.id.btn_square_yards:
                                selectedUnit = Datum.SQUARE_YARDS;
                                break;

                            case R.id.btn_arpent:
                                selectedUnit = Datum.ARPENT;
                                break;

                            case R.id.btn_quarter_acres:
                                selectedUnit = Datum.QUARTER_ACRES;
                                break;

                            case R.id.btn_square_miles:
                                selectedUnit = Datum.SQUARE_MILES;
                                break;

                            case R.id.btn_township:
                                selectedUnit = Datum.TOWNSHIP;
                                break;

                            case R.id.btn_section:
                                selectedUnit = Datum.SECTION;
                                break;

                            case R.id.btn_quarter_section:
                                selectedUnit = Datum.QUARTER_SECTION;
                                break;
                            case R.id.btn_quarter_quarter_section:
                                selectedUnit = Datum.QUARTER_QUARTER_SECTION;
                                break;
                            default:
                                dismiss();
                                return;
                        }
                        // unitListener is set in onAttach only when the host implements
                        // OnUnitSelectedListener, so this dialog needs such a host.
                        unitListener.onUnitSelected(selectedUnit);
                        dismiss();
                    }
                });
            } else if (layoutResId == R.layout.dialog_delete_survey) {
                // Delete confirms with a secondary action tagged dialog_delete_survey; cancel only
                // closes.
                view.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.onSecondaryAction(R.layout.dialog_delete_survey, -1);
                        dismiss();
                    }
                });
                view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            } else if (layoutResId == R.layout.snap_button_dialog) {

                // The snap dialog reuses the import layout's button ids: btn_EntireID reports a
                // secondary action, and the other button only closes.
                view.findViewById(R.id.btn_EntireID).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.onSecondaryAction(R.layout.snap_button_dialog, -1);
                        dismiss();
                    }
                });
                view.findViewById(R.id.btn_import_segmentsID).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                    }
                });

            } else {
                // Layout dialogs with no branch of their own: their buttons reach the activity's actions
                View primaryBtn = view.findViewById(R.id.btn_primary);
                // Layouts without btn_primary may use traffic_dlg_ok_btn as their primary button.
                // Missing buttons are skipped, so a layout with neither just shows its content.
                if (primaryBtn == null) primaryBtn = view.findViewById(R.id.traffic_dlg_ok_btn);
                if (primaryBtn != null) primaryBtn.setOnClickListener(v -> onPrimaryLayoutClick(v));
                View secondaryBtn = view.findViewById(R.id.btn_secondary);
                if (secondaryBtn != null) secondaryBtn.setOnClickListener(v -> onSecondaryLayoutClick(v));
            }
        } else {
            // Each part appears only when its id is not -1. With every id at -1 the dialog is
            // empty and can be closed only by cancelling, if cancelable.
            if (titleResId != -1) builder.setTitle(titleResId);
            if (messageResId != -1) builder.setMessage(messageResId);
            if (negButtonResId != -1)
                builder.setNegativeButton(negButtonResId, (dialog, which) -> onNegativeButton(dialog, which));
            if (posButtonResId != -1)
                builder.setPositiveButton(posButtonResId, (dialog, which) -> onPositiveButton(dialog, which));
        }
        Dialog dialog = builder.create();
        // Only the measure-on-map dialog gets a fixed width; for example, a 1080 px wide screen
        // gives an 864 px wide dialog with its height wrapping the content. The window exists only
        // after create, which is why the width is set here.
        if (layoutResId == R.layout.dialog_measure_on_map) {
            if (getActivity() == null) {
                return dialog;
            }
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager()
                    .getDefaultDisplay().getMetrics(metrics);
            int width = (int) (metrics.widthPixels * 0.80); // Use 80% of screen width

            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    /**
     * Binds the host as listener before onCreate and onCreateDialog run. The cast to
     * DialogActionListener throws if the host does not implement it, while the two optional
     * interfaces are stored only when present.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (CalcDialogFragment.DialogActionListener) context; // Cast the context to the required interface

        if (context instanceof CalcDialogFragment.OptionalCallbacks) {
            callbacks = (CalcDialogFragment.OptionalCallbacks) context; // Cast to OptionalCallbacks if applicable
        }

        if (context instanceof CalcDialogFragment.OnUnitSelectedListener) {
            unitListener = (CalcDialogFragment.OnUnitSelectedListener) context; // Cast to OnUnitSelectedListener if applicable
        }
    }

    /**
     * Restores the settings that a factory stored, using the same defaults as the field
     * declarations. It then fetches the survey database and creates SurveyTable if missing, so the
     * rename dialog's update has a table to work on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Bundle args = getArguments();
            layoutResId = args.getInt("dlg_lo_res_key", -1);
            titleResId = args.getInt("dlg_ttl_key", -1);
            messageResId = args.getInt("dlg_msg_key", -1);
            styleResId = args.getInt("dlg_styl_key", -1);
            posButtonResId = args.getInt("pos_but_key", -1);
            negButtonResId = args.getInt("neg_but_key", -1);
            cancelable = args.getBoolean("cancelable_key", true);
            // surveyWrapper and argStrings are null when the fragment was created by a factory
            // that did not store them.
            surveyWrapper = args.getParcelable("srvy_wrpr_key");
            argStrings = args.getStringArray("str_array_key");
        }
        database = DatabaseProvider.getDatabase(getContext());
        database.execSQL("CREATE TABLE IF NOT EXISTS SurveyTable(Id INTEGER PRIMARY KEY AUTOINCREMENT, SurveyName TEXT, SurveyDate REAL, RelatedTableName TEXT, Perimeter REAL, Area REAL, Zoom INTEGER)");
    }

}
