/*
 * Runs the backup and restore screen, where both export and KML import are gated behind a purchase
 * check. onResume recomputes isPurchased from a SharedPreferences flag and a local SQLite purchase
 * table, and backupExport and restoreImport consult that field before anything else, showing
 * PurchasePromptSheet when it is false. On Android R and later, import opens the system document
 * picker directly. Older versions show a CalcDialogFragment whose callbacks either open that
 * picker or scan external storage in FindKmlFilesTask and list the matches. Either route hands a
 * Uri to KmlSurveyImporter, and below Tiramisu the storage permission is requested when missing,
 * with denials answered by a rationale dialog.
 */
package com.torlenex.android.landcalculator;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.survey.DensityUtils;
import app.survey.KmlSurveyImporter;
import app.survey.PurchasePromptSheet;

public class BackupRestore extends AppCompatActivity  implements CalcDialogFragment.DialogActionListener {
	
	
	/**
	 * onRequestPermissionsResult and onActivityResult compare against these values to recognise
	 * the results of their own requests.
	 */
	private final int permissionRequestCode = 50, openFileRequestCode = 27;
	/**
	 * Starts false and is refreshed in onResume, so the gates in backupExport and restoreImport
	 * see the state as of the last time the activity came to the foreground.
	 */
	private boolean isPurchased = false;
	
	/**
	 * Either source is enough: the result starts from the "appIsPurchased" preference (false by
	 * default) and is forced to true when the history table holds a row whose productId equals the
	 * ads purchase id.
	 */
	private boolean checkPurchaseHistory() {
		
		final String ADS_PURCHASE_ID = "purchase_ads3";
		final String DATABASE_NAME = "purchaseDb";
		final String HISTORY_TABLE_NAME = "history";
		final String FIELD_PRODUCT_ID = "productId";
		final String HISTORY_TABLE_CREATE_COMMAND = "CREATE TABLE IF NOT EXISTS history(_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, developerPayload TEXT, purchaseTime INTEGER)";
		SQLiteDatabase db;
		Cursor cursor;
		
		SharedPreferences sharedPref = getSharedPreferences("purchase_pref", 0);
		boolean state = sharedPref.getBoolean("appIsPurchased", false);
		
		db = getApplicationContext().openOrCreateDatabase(DATABASE_NAME,  Context.MODE_PRIVATE, null);
		// Creating the table when it is missing keeps the SELECT from failing on a database that
		// was only just created.
		db.execSQL(HISTORY_TABLE_CREATE_COMMAND);
		cursor = db.rawQuery("SELECT * FROM " + HISTORY_TABLE_NAME, null);
		String productId = "";
		if (cursor.moveToFirst()) {
			while (productId == "") {
				productId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_PRODUCT_ID));
				if (productId.equals(ADS_PURCHASE_ID)) break;
				cursor.moveToNext();
			}
		}
		// A matching row can only raise the result to true; with no match, the preference value is
		// returned unchanged.
		if (productId.equals(ADS_PURCHASE_ID)) state = true;
		cursor.close();
		db.close();
		
		return state;
	}
	
	
	/**
	 * Returns null when external storage is not mounted; showResults treats null the same as an
	 * empty list.
	 */
	private ArrayList findKmlFiles() {

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return collectKmlFiles(Environment.getExternalStorageDirectory(), new ArrayList());
		} else {
			return null;
		}
	}
	
	
	/**
	 * Walks the tree depth-first, appending into the single list passed down through the
	 * recursion, and returns that same list. The suffix test is case-insensitive, so "Plot.KML"
	 * matches, and a directory that listFiles cannot read yields null and is skipped. For example,
	 * starting at the storage root with a file a/b.kml, the match is found while listing the
	 * contents of a.
	 */
	private ArrayList collectKmlFiles(File file, ArrayList list) {

		// The starting file itself may be a kml file
		if (file.getAbsolutePath().toLowerCase().endsWith(".kml")) {
			list.add(file);
		}

		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (File f : files) {
					if (f.getAbsolutePath().toLowerCase().endsWith(".kml")) {
						list.add(f);
					}
					if (f.isDirectory()) collectKmlFiles(f, list);
				}
			}
		}
		return list;
	}


	/**
	 * Limits the picker to the normalised KML MIME type and suggests
	 * Documents/Land_Calculator/Exported_Work under external storage as the starting folder,
	 * passed as a content Uri from the app's FileProvider authority. The chosen document comes
	 * back in onActivityResult under openFileRequestCode.
	 */
	private void launchFilePicker() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setTypeAndNormalize("application/vnd.google-earth.kml+xml");

		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
				FileProvider.getUriForFile(BackupRestore.this,
						"com.torlenex.android.landcalculator.fileprovider",
						new File(Environment.getExternalStorageDirectory(), "Documents/Land_Calculator/Exported_Work/")));

		startActivityForResult(intent, openFileRequestCode);
	}

	@Override
	public void onPrimaryAction(int layoutResId, int messageResId) {

		// Reacts only when the callback carries the same value that restoreImport passes when
		// showing the import dialog, so callbacks from the export dialog are ignored here.
		if (layoutResId == 2131493045) {
			launchFilePicker();
		}
	}

	@Override
	public void onSecondaryAction(int layoutResId, int messageResId) {

		if (layoutResId == 2131493045) {
			// From Tiramisu on, no storage permission is checked. Below that, a missing permission
			// only triggers the request, and because onRequestPermissionsResult acts only on
			// denial, the user must choose the option again after granting it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(BackupRestore.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				new FindKmlFilesTask(BackupRestore.this).execute();
			} else {
				requestStoragePermission();
			}

		}
	}

	/**
	 * The constructor shows an indeterminate progress dialog right away, doInBackground runs the
	 * scan, and onPostExecute replaces the progress dialog with the result list. Weak references
	 * keep the task from holding a finished activity or dialog, and each step returns early when
	 * they are gone.
	 */
	private static class FindKmlFilesTask extends AsyncTask<Void, Void, ArrayList> {

		// Declare task variables
		private WeakReference<BackupRestore> activityRef;
		private WeakReference<Dialog> dialogRef;

		private ArrayList findFiles(Void... params) {
			// Runs on the background thread but calls the activity's own findKmlFiles, so it first
			// checks that the activity still exists.
			BackupRestore activity = activityRef.get();
			if (activity == null || activity.isDestroyed()) return null;
			return activity.findKmlFiles();
		}


		private void showResults(final ArrayList<File> files) {
			Dialog progressDialog = dialogRef.get();
			// If the progress dialog was dismissed or collected, the results are dropped without
			// any message.
			if (progressDialog == null || !progressDialog.isShowing()) return;
			final BackupRestore activity = activityRef.get();
			if (activity == null || activity.isDestroyed()) return;
			progressDialog.dismiss();


			if (files == null || files.size() == 0) {
				AlertDialog.Builder noFilesBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
				noFilesBuilder.setTitle(activity.getString(R.string.help));
				noFilesBuilder.setMessage(activity
						.getString(R.string.error_message_nokmlfiles));
				noFilesBuilder.setPositiveButton(R.string.ok_option_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
				noFilesBuilder.show();
				return;
			}

			// Not cancelable, so the dialog closes only through its cancel button or by choosing a
			// row.
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			final FileListAdapter adapter = new FileListAdapter(activity, files);
			final AlertDialog dialog = builder.create();
			LayoutInflater inflater = activity
					.getLayoutInflater();
			final ViewGroup nullParent = null;
			final ViewGroup layout = (ViewGroup) inflater
					.inflate(R.layout.line_points_listview, nullParent);
			final ListView listView = layout
					.findViewById(R.id.listview);
			// Put a decorative divider in a listview
			Drawable d = activity.getResources().getDrawable(
					R.drawable.listview_divider);
			// The cast requires the divider drawable to be a bitmap; it is rescaled to a height of
			// 4 dp while keeping its original width.
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			Bitmap bitmapDivider = Bitmap.createScaledBitmap(b, b.getWidth(),
					DensityUtils.dpToPixels(4.0F, activity), false);
			listView.setDivider(new BitmapDrawable(activity.getResources(),
					bitmapDivider));
			dialog.setView(layout);
			Button cancelButton = layout
					.findViewById(R.id.listview_cancel_button);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}

			});
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView parent, View v,
										int position, long rowId) {
					BackupRestore activity = activityRef.get();
					if (activity == null || activity.isDestroyed()) return;
					// getItem reads the same list the adapter was built with, so the row position
					// maps directly to the file shown there.
					File thisFile = adapter.getItem(position);

					if (thisFile.getAbsolutePath().toLowerCase().endsWith(".kml")) {
						KmlSurveyImporter importer = new KmlSurveyImporter(activity);
						// Imports through a FileProvider content Uri, the same kind of input the
						// picker route passes to importKml.
						importer.importKml(FileProvider.getUriForFile(activity,
								"com.torlenex.android.landcalculator.fileprovider",
								thisFile));
					}
					// The dialog closes whether or not the chosen file passed the suffix check.
					dialog.dismiss();

				}

			});
			dialog.show();
		}
		;

		// Specify weak reference to the activity
		private FindKmlFilesTask(BackupRestore activity) {
			// The progress dialog is created here, before execute, so it is visible for the whole
			// scan; dialogRef lets showResults dismiss it afterwards.
			activityRef = new WeakReference<>(activity);
			dialogRef = new WeakReference<>(ProgressDialog.show(activity,
					activity.getString(R.string.title_searching_one),
					activity.getString(R.string.message_searching_one),
					true)
			);
		}

		@Override
		public ArrayList doInBackground(Void... params) {
			return findFiles(params);
		}

		@Override
		public void onPostExecute(ArrayList list) {
			showResults(list);
		}


		/**
		 * Rows show the file name and absolute path, reusing convertView when one is supplied and
		 * inflating import_file_list_row otherwise.
		 */
		private static class FileListAdapter extends ArrayAdapter<File> {

			private WeakReference<BackupRestore>  activityRef;
			private ArrayList<File> files;

			FileListAdapter(BackupRestore activity, ArrayList<File>files) {
				super(activity, R.layout.import_file_list_row,
						R.id.name_label, files);
				activityRef = new WeakReference<>(activity);
				// Holds the same list that was passed to super, so getView and getItem index the
				// same files.
				this.files = files;
			}

			@Override
			public View getView(int position, View convertView,
								ViewGroup parent) {
				View row = convertView;
				if (row == null) {
					LayoutInflater inflater = LayoutInflater.from(getContext());
					row = inflater.inflate(R.layout.import_file_list_row, null);

				}
				TextView name = row.findViewById(R.id.name_label);
				TextView path = row.findViewById(R.id.path_label);
				try {
					name.setText(files.get(position).getName());
					path.setText(files
							.get(position).getAbsolutePath());

				} catch (Exception e) {
					// do nothing
				}
				return row;
			}
		}
	}


	public void requestStoragePermission() {
		// The result is delivered to onRequestPermissionsResult under permissionRequestCode.
		ActivityCompat.requestPermissions(BackupRestore.this, new String[]{
				Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
	}



	public void showExportDialog(Context context) {

		// Its callbacks do not carry the import dialog's value, so onPrimaryAction and
		// onSecondaryAction take no action for it.
		CalcDialogFragment dialog = CalcDialogFragment.newInstance(
				2131493034, 2131951922, -1,
				-1, -1, -1, true);
		dialog.show(getSupportFragmentManager(), "export_dlg");

	}


	public void backupExport(View view) {
		// Checks the purchase first and the storage permission second; after a permission grant,
		// the user has to tap export again.
		if (!isPurchased) {
			PurchasePromptSheet.newInstance().show(getSupportFragmentManager(), PurchasePromptSheet.TAG);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(BackupRestore.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				showExportDialog(BackupRestore.this);

			} else {
				requestStoragePermission();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker returns a result other than RESULT_OK and is ignored, as is a missing
		// Intent; only a returned Intent without a Uri produces the error dialog.
		if (requestCode == openFileRequestCode && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					KmlSurveyImporter importer = new KmlSurveyImporter(BackupRestore.this);
					importer.importKml(uri);

				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
					builder.setMessage(R.string.error_message_filenotfound);
					builder.setNegativeButton(2131886143, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();

				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.backup_restore);


	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so the fade replaces the default exit animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Runs on every return to the foreground, including the first start right after onCreate.
		isPurchased = checkPurchaseHistory();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == permissionRequestCode) {
		// Android delivers empty arrays when a permission request is interrupted, so there is
		// nothing to check in that case.
		if (permissions == null || permissions.length < 1 || grantResults == null || grantResults.length < 1) {
			return;
		}
		// Only a denial is answered here; on a grant nothing happens until the user repeats their
		// action.
		if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				AlertDialog.Builder alert;
				// When a rationale is due, OK explains the need and asks again. In the other
				// branch the system would refuse a new request (for example after "don't ask
				// again"), so the same message only closes.
				if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					alert = new AlertDialog.Builder(BackupRestore.this, R.style.AppCompatAlertDialogStyle);
					alert.setTitle(R.string.help);
					alert.setMessage(R.string.storage_rationale);
					alert.setCancelable(false);
					alert.setPositiveButton(R.string.ok_option_text,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									try {
										dialog.dismiss();
										requestStoragePermission();
									} catch (Exception e) {
									}
								}
							});
					alert.setNegativeButton(R.string.cancel_option_text,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									try {
										dialog.cancel();
									} catch (Exception e) {
									}
								}
							});
					try {
						alert.show();
					} catch (Exception e) {
					}
				} else if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					alert = new AlertDialog.Builder(BackupRestore.this, R.style.AppCompatAlertDialogStyle);
					alert.setTitle(R.string.help);
					alert.setMessage(R.string.storage_rationale);
					alert.setCancelable(false);
					alert.setPositiveButton(R.string.ok_option_text,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									try {
										dialog.dismiss();
									} catch (Exception e) {
									}
								}
							});
					alert.setNegativeButton(R.string.cancel_option_text,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									try {
										dialog.cancel();
									} catch (Exception e) {
									}
								}
							});
					try {
						alert.show();
					} catch (Exception e) {
					}
				}
			}
		} 
		}
	}

	/**
	 * Gates on the purchase first, then requires mounted external storage before offering any way
	 * to import.
	 */
	public void restoreImport(View v) {
		if (!isPurchased) {
			PurchasePromptSheet.newInstance().show(getSupportFragmentManager(), PurchasePromptSheet.TAG);
		} else {

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					launchFilePicker();
				} else {
					// Below Android R, the fragment's callbacks lead to onPrimaryAction, which
					// opens the picker, or onSecondaryAction, which scans storage for KML files.
					CalcDialogFragment frag = CalcDialogFragment.newInstance(
							2131493045, 2131951922, -1,
							-1, -1, -1, true);
					frag.show(getSupportFragmentManager(), "import_dlg");
				}
			} else {
				// Without mounted storage, neither import route can run, so a dialog with a single
				// OK button explains this instead.
				AlertDialog.Builder noStorageBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
				noStorageBuilder.setMessage(getResources().getString(
						R.string.toast_sd_card_not_found));
				noStorageBuilder.setTitle(getResources()
						.getString(R.string.label_no));
				final AlertDialog alert = noStorageBuilder.create();
				alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
								.getString(R.string.ok_option_text),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
							}
						});
				alert.show();

			}
		}
	}

}
