/*
 * Collects a listener message made of text, first and last name, email, an optional microphone
 * clip of up to 15 seconds, any number of images and one video, then uploads it in the background.
 * Photos and videos come from the camera or a gallery picker through activity results, and every
 * video passes through TrimVideoUploadActivity before it is listed. Each attachment appears as a
 * thumbnail whose tag holds its path, so confirming a tap on it removes both the view and the same
 * string from mPicturePaths or mVideoPaths. The clip lives at the fixed path mFilePath: it is
 * written by recording and deleted on remove, after a successful send and in onDestroy, and the
 * play and remove buttons follow whether that file exists. Camera, storage and microphone
 * permissions are requested on demand, and onRequestPermissionsResult resumes the action that
 * asked for them.
 */
package at.orf.android.legacy.message;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import at.orf.android.R;
import at.orf.android.videotrimmer.TrimVideoUploadActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

import static android.app.Activity.RESULT_OK;
import static android.content.Context.INPUT_METHOD_SERVICE;

public class MessageToOe3Fragment extends Fragment implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

  /**
   * Intent extra key under which the trim activity returns the trimmed video's path;
   * onActivityResult and extractGalleryVideo both read it, and its value is what ends up in
   * mVideoPaths.
   */
  public static final String REQUEST_TRIMMED_VIDEO_PATH = "request_trimmed_video_path";
  /**
   * Thumbnail edge and margin in dp; every use converts them to pixels with dpToPixel first.
   */
  private static final int THUMB_PADDING = 8;
  private static final int THUMB_SIZE = 64;
  /**
   * Request codes for startActivityForResult; onActivityResult tests each one separately, so they
   * must all differ for only one branch to run per result.
   */
  private static final int REQUEST_VIDEO_CAPTURE = 778;
  private static final int REQUEST_VIDEO_GALLERY = 777;
  private static final int REQUEST_IMAGE_CAPTURE = 667;
  private static final int REQUEST_IMAGE_GALLERY = 666;
  public static final int REQUEST_VIDEO_TRIMMED = 888;
  /**
   * Permission request codes; onRequestPermissionsResult sends image and video to the matching
   * chooser dialog and microphone to startStopRecord.
   */
  private static final int PERMISSION_IMAGE = 20;
  private static final int PERMISSION_VIDEO = 21;
  private static final int PERMISSION_MICROPHONE = 19;
  private LinearLayout mLlImageScroller;
  private LinearLayout mLlVideoScroller;
  private ImageButton mBtnGetImage;
  private ImageButton mBtnGetVideo;
  private TextView mTxtDisclaimer;
  private MediaMetadataRetriever mediaMetadataRetriever;
  private MediaRecorder recorder;
  private Button mBtnCall;
  private Button mBtnSend;
  private ArrayList<Bitmap> frameList;
  private ImageButton mBtnRecord;
  private ImageButton mBtnPlay;
  private ImageButton mBtnRemove;
  private TextView mTxtAudioDescription;
  /**
   * Recorder for the clip, created in startRecording; onPause stops it and drops the reference so
   * the next recording builds a fresh one.
   */
  private MediaRecorder mRecorder;
  /**
   * Preview player, built anew on every play tap and released by stopPlaying.
   */
  private MediaPlayer mPlayer;
  private EditText mEdtMessage;
  private EditText mEdtFirstName;
  private EditText mEdtLastName;
  private EditText mEdtEmail;
  /**
   * Form values copied from the text fields in the send handler; SendMessageOperation reads them
   * on its background thread, so they are set before execute is called.
   */
  private String message;
  private String firstname;
  private String lastname;
  private String email;
  /**
   * Absolute path of the single audio clip, fixed in onCreate; each new recording writes over the
   * same file.
   */
  private String mFilePath;
  /**
   * True while an upload runs; the send handler ignores taps until onPostExecute sets it back to
   * false.
   */
  private boolean mIsSending = false;
  private static final String FILE_NAME = "message.aac";
  /**
   * True from the start of startRecording until stopRecording finishes, and cleared again if
   * prepare fails; it keeps stopRecording from running its stop steps twice.
   */
  private boolean mIsRecording = false;
  boolean usecamera = true;
  private int serverErrorResponseCount = 0;
  private RelativeLayout mLoadingView;
  /**
   * Timer that ends a recording after 15 seconds; stopRecording cancels it when the user stops
   * first.
   */
  private CountDownTimer mCountDown;
  public static MessageToOe3Fragment newInstance() {
    return new MessageToOe3Fragment();
  }

  /**
   * Paths of attached images in the order added; the strings equal the tags on their thumbnails,
   * which is how a confirmed delete finds the entry.
   */
  private ArrayList<String> mPicturePaths = new ArrayList<>();
  /**
   * Paths of trimmed videos; the add-video button is hidden while a video thumbnail is shown and
   * comes back when it is removed.
   */
  private ArrayList<String> mVideoPaths = new ArrayList<>();
  /**
   * File the camera app writes a photo into; set by createImageFile and read when the
   * REQUEST_IMAGE_CAPTURE result arrives.
   */
  private String mCurrentPhotoPath;
  /**
   * App version sent with the message; the defaults -1 and "undefined" remain if the package
   * lookup fails.
   */
  private int versionCode = -1;
  private String versionName = "undefined";
  /**
   * Output file of the last camera video, set by createVideoFile; startTrimActivity also falls
   * back to it when its query yields no cursor.
   */
  private String mCurrentVideoPath;
  private boolean isTakeVideo = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The clip sits in the app's private files directory, so recording and playback need no
    // storage permission.
    mFilePath = getActivity().getFilesDir() + "/" + FILE_NAME;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without attaching; the container only supplies layout parameters.
    return getActivity().getLayoutInflater().inflate(R.layout.fragment_message_to_oe3, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    try {
      // A failed lookup is only printed, leaving the version defaults in place.
      PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
      versionCode = pInfo.versionCode;
      versionName = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    mLlImageScroller = view.findViewById(R.id.llPictureScrollView);
    mLlVideoScroller = view.findViewById(R.id.llVideoScrollView);
    mBtnRecord = view.findViewById(R.id.btnRecord);
    // The tags hold toggle state; false means idle, so the first tap on record or play starts it.
    mBtnRecord.setTag(false);
    mBtnPlay = view.findViewById(R.id.btnPlay);
    mBtnPlay.setTag(false);
    mBtnRemove = view.findViewById(R.id.btnRemove);
    mBtnGetImage = view.findViewById(R.id.btnGetImage);
    mBtnGetVideo = view.findViewById(R.id.btnGetVideo);

    mLoadingView = view.findViewById(R.id.loadingPanel);
    mLoadingView.setVisibility(View.GONE);
    mBtnCall = view.findViewById(R.id.btnCall);
    mBtnSend = view.findViewById(R.id.btnSend);
    mEdtFirstName = view.findViewById(R.id.edtFirstname);
    mEdtLastName = view.findViewById(R.id.edtLastName);
    mEdtEmail = view.findViewById(R.id.edtEmail);
    mEdtMessage = view.findViewById(R.id.edtYourMessage);

    // The same 15 seconds is also the countdown length in startRecording and the text restored in
    // stopRecording, so all three must change together.
    int maxRecordDurationInSecond = 15;
    mTxtAudioDescription = view.findViewById(R.id.txtAudioDescription);
    mTxtAudioDescription.setText(getString(R.string.message_text_audio_description, maxRecordDurationInSecond));
    mTxtDisclaimer = view.findViewById(R.id.txt_message_to_oe3_disclaimer);
    // The disclaimer string is rendered as HTML, and LinkMovementMethod makes its links tappable.
    mTxtDisclaimer.setText(Html.fromHtml(getString(R.string.message_text_disclaimer)));
    mTxtDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());

    // Without a microphone feature the record button is disabled, so neither recording nor the
    // microphone permission request can start.
    if (!hasMicrophone()) {
      mBtnRecord.setEnabled(false);
    }

    mBtnRecord.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // With permission granted the tap toggles recording directly; otherwise the request is
        // made and onRequestPermissionsResult calls startStopRecord after a grant, so the tap
        // still takes effect.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
          startStopRecord();
        } else {
          String[] permission = new String[]{Manifest.permission.RECORD_AUDIO};
          requestPermissions(permission, PERMISSION_MICROPHONE);
        }
      }
    });

    mBtnPlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // Tag false means no playback, so the tap starts one and marks it true; any other tag
        // stops it. onCompletion sets the tag back to false.
        if (mBtnPlay.getTag() != null && !(Boolean) mBtnPlay.getTag()) {
          startPlaying();
          mBtnPlay.setTag(true);
        } else {
          stopPlaying();
          mBtnPlay.setTag(false);
        }
        hideKeyboard();
      }
    });

    mBtnRemove.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // The buttons are disabled only when the file was actually deleted; if delete returns
        // false, for example because no clip exists, they stay as they are.
        if (deleteAudioFile()) {
          enableRemove(false);
          enablePlay(false);
        }
        hideKeyboard();
      }
    });

    mBtnGetImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideKeyboard();
        // checkPermissions returns false after asking for missing permissions; the dialog then
        // opens from onRequestPermissionsResult once all three are granted.
        if (checkPermissions(PERMISSION_IMAGE)) {
          callImageDialog();
        }
      }
    });
    mBtnGetVideo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideKeyboard();
        if (checkPermissions(PERMISSION_VIDEO)) {
          callVideoDialog();
        }
      }
    });

    mBtnCall.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is involved.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:0100000000"));
        startActivity(intent);
        hideKeyboard();
      }
    });

    mBtnSend.setOnClickListener(new View.OnClickListener() {
      @SuppressWarnings("ResultOfMethodCallIgnored")
      @Override
      public void onClick(View view) {
        if (!mIsSending) {
          final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("oe3_preferences", Context.MODE_PRIVATE);
          String unique_user_id = sharedPreferences.getString("unique_user_id", null);

          // Each failing check overwrites errorMessage, so only the last failure is shown: an
          // empty first name together with an empty email shows just the email error. Empty text
          // is allowed when an audio clip exists.
          message = mEdtMessage.getText().toString().trim();
          String errorMessage = null;
          if (message.equals("") && !audioFileExists()) {
            errorMessage = getString(R.string.message_error_empty_message);
          }

          firstname = mEdtFirstName.getText().toString().trim();
          if (firstname.equals("")) {
            errorMessage = getString(R.string.message_error_no_firstname);
          }

          lastname = mEdtLastName.getText().toString().trim();
          if (lastname.equals("")) {
            errorMessage = getString(R.string.message_error_no_lastname);
          }

          email = mEdtEmail.getText().toString().trim();
          if (email.equals("")) {
            errorMessage = getString(R.string.message_error_email);
          }

          // Sizes are whole KB from integer division, so a 1,500-byte file adds 1. Any single file
          // of 80,000 KB or more sets the video or image error.
          long totalVideoSizeKB = 0;
          if (mVideoPaths != null) {
            for (String videoPath : mVideoPaths) {
              File file = new File(videoPath);
              if (file.exists()) {
                totalVideoSizeKB += file.length() / 1024;
                Timber.d("Request add video - Size: (" + totalVideoSizeKB + " kb)");

                if (file.length() / 1024 >= 80000) {
                  errorMessage = getString(R.string.message_error_video);
                }
              }
            }
          }

          long totalImageSizeKB = 0;
          if (mPicturePaths != null) {
            for (String picturePath : mPicturePaths) {
              File file = new File(picturePath);
              if (file.exists()) {
                totalImageSizeKB += file.length() / 1024;
                Timber.d("Request add image - Size: (" + totalImageSizeKB + " kb");

                if (file.length() / 1024 >= 80000) {
                  errorMessage = getString(R.string.message_error_image);
                }
              }
            }
          }

          // The combined limit of 120,000 KB is checked after the per-file ones: a 50,000 KB video
          // plus images totalling 75,000 KB gives 125,000 and the total-size message, although no
          // single file reaches 80,000.
          long errorLimit = 120000;
          if (totalVideoSizeKB > 0 || totalImageSizeKB > 0) {
            if ((totalVideoSizeKB + totalImageSizeKB) > errorLimit) {
              errorMessage = getString(R.string.message_error_totalfilesize);
            }
          }

          // The loading panel shows and mIsSending is set before the task starts, so a second tap
          // before the result does nothing.
          if (errorMessage != null) {
            showDialog(errorMessage);
          } else {
            mLoadingView.setVisibility(View.VISIBLE);
            mIsSending = true;
            new SendMessageOperation().execute();
          }
        }
        // Runs on every tap, including those ignored while sending.
        hideKeyboard();
      }
    });

  }

  /**
   * A true or null tag means recording is running, so it stops. stopRecording also sets the tag to
   * false itself, so a stop by the timer leaves the toggle ready to start again.
   */
  private void startStopRecord() {
    if (mBtnRecord.getTag() == null || (Boolean) mBtnRecord.getTag()) {
      stopRecording();
      mBtnRecord.setTag(false);
    } else {
      startRecording();
      mBtnRecord.setTag(true);
    }
    hideKeyboard();
  }

  /**
   * Returns true only when camera, write-storage and read-storage are all granted. Otherwise it
   * requests exactly the missing ones under requestCode and returns false, and the caller's action
   * continues in onRequestPermissionsResult.
   */
  private boolean checkPermissions(int requestCode) {
    boolean addPermission = true;
    List<String> permissions = new ArrayList<>();
    List<String> permissionsDenied = new ArrayList<>();

    if (!addPermission(permissions, Manifest.permission.CAMERA)) {
      permissionsDenied.add("Camera");
    }
    if (!addPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      permissionsDenied.add("Write_External");
    }
    if (!addPermission(permissions, Manifest.permission.READ_EXTERNAL_STORAGE)) {
      permissionsDenied.add("Read_External");
    }

    if (permissions.size() > 0) {
      if (permissionsDenied.size() > 0) {
        requestPermissions(permissions.toArray(new String[permissions.size()]), requestCode);
        addPermission = false;
      } else {
        requestPermissions(permissions.toArray(new String[permissions.size()]), requestCode);
        addPermission = false;
      }
    }

    return addPermission;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Image and video share one check; requestCode then picks which chooser dialog opens.
    switch (requestCode) {
      case PERMISSION_IMAGE:
      case PERMISSION_VIDEO:
        // Permissions left out of the request were already granted, so all three start as granted
        // and only the returned results overwrite them. If only camera was asked for and refused,
        // camera maps to denied and the toast shows.
        Map<String, Integer> perms = new HashMap<String, Integer>();
        // Initial
        perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        // Fill with results
        for (int i = 0; i < permissions.length; i++)
          perms.put(permissions[i], grantResults[i]);
        // Check that camera and storage permissions are granted
        if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
          if(requestCode == PERMISSION_IMAGE) {
            callImageDialog();
          } else {
            callVideoDialog();
          }
        } else {
          Toast.makeText(getActivity(), "Some Permission is Denied", Toast.LENGTH_SHORT)
              .show();
        }
        break;
      case PERMISSION_MICROPHONE:
        // Only the first result is read because only RECORD_AUDIO was requested; an empty result
        // array, as from an interrupted request, does nothing.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startStopRecord();
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Adds the permission to the list when it is not granted. Returns false only when it is not
   * granted and the system shows no rationale for it; a granted permission returns true.
   */
  private boolean addPermission(List<String> permissionsList, String permission) {
    if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
      permissionsList.add(permission);
      if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission))
        return false;
    }
    return true;
  }

  /**
   * With a camera, a custom list dialog offers camera at row 0 and gallery at row 1, matching the
   * order of messages; without a camera the gallery picker opens directly.
   */
  private void callImageDialog() {
    if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      final String[] messages = {getString(R.string.message_dialog_option_camera), getString(R.string.message_dialog_option_gallery)};
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_listselection, null);
      builder.setView(customView);

      TextView txtTitle = customView.findViewById(R.id.txtTitle);
      txtTitle.setText(getString(R.string.message_dialog_title_add_image));

      ListView listView = customView.findViewById(R.id.listView);
      listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, messages));

      // The negative button only closes the dialog.
      builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {

        }
      });

      final AlertDialog dialog = builder.create();
      // Button colours are set in the show listener because the dialog's buttons can be looked up
      // only after it is shown.
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
          AlertDialog dialog = (AlertDialog) dialogInterface;
          dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
          dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
        }
      });
      dialog.show();

      // Each row cancels the dialog before launching its intent, so the dialog is not left open
      // behind the camera or gallery.
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
          if (position == 0) {
            dialog.cancel();
            dispatchTakePictureIntent();
          }

          if (position == 1) {
            dialog.cancel();
            dispatchSelectPictureFromGalleryIntent();
          }
        }
      });
    } else {
      dispatchSelectPictureFromGalleryIntent();
    }
  }

  /**
   * Same flow as callImageDialog, but the rows launch video capture or the video gallery picker.
   */
  private void callVideoDialog() {
    if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      final String[] messages = {getString(R.string.message_dialog_option_camera), getString(R.string.message_dialog_option_gallery)};
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_listselection, null);
      builder.setView(customView);

      TextView txtTitle = customView.findViewById(R.id.txtTitle);
      txtTitle.setText(getString(R.string.message_dialog_title_add_image));

      ListView listView = customView.findViewById(R.id.listView);
      listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, messages));

      builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {

        }
      });

      final AlertDialog dialog = builder.create();
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
          AlertDialog dialog = (AlertDialog) dialogInterface;
          dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
          dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
        }
      });
      dialog.show();

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
          if (position == 0) {
            dialog.cancel();
            dispatchTakeVideoIntent();
          }

          if (position == 1) {
            dialog.cancel();
            dispatchSelectVideoFromGalleryIntent();
          }
        }
      });
    } else {
      dispatchSelectVideoFromGalleryIntent();
    }
  }

  @Override
  public void onResume() {
    // Re-syncs play and remove with the clip file, which may have been recorded or deleted while
    // the fragment was paused.
    enablePlay(audioFileExists());
    enableRemove(audioFileExists());

    super.onResume();
  }

  @Override
  public void onPause() {
    // Recording and playback stop on pause so the microphone and player are not held in the
    // background; the references are cleared so later starts create new objects.
    if (mRecorder != null) {
      stopRecording();
      mRecorder = null;
    }
    if (mPlayer != null) {
      stopPlaying();
      mPlayer = null;
    }
    super.onPause();

  }

  @Override
  public void onDestroy() {
    // The clip is deleted when the fragment is destroyed, so it does not carry over into a later
    // instance.
    deleteAudioFile();
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results other than RESULT_OK, such as a cancelled picker, match no branch and are ignored.
    if (requestCode == REQUEST_IMAGE_GALLERY && resultCode == RESULT_OK) {
      extractGalleryImage(data);
    }

    if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
      // A capture that was given an output file returns no path, so the path saved by
      // createImageFile is used.
      mPicturePaths.add(mCurrentPhotoPath);
      displayTakenPicture(mCurrentPhotoPath);
    }

    // Gallery and camera videos both go to the trim activity; only its result adds a path to
    // mVideoPaths.
    if (requestCode == REQUEST_VIDEO_GALLERY && resultCode == RESULT_OK) {
      isTakeVideo = false;
      startTrimActivity(data.getData());
    }
    if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) {
      isTakeVideo = true;
      if (mCurrentVideoPath == null) {
        Toast.makeText(getContext(), R.string.error_creating_video, Toast.LENGTH_SHORT).show();
      } else {
        // The plain file path is parsed into a Uri; startTrimActivity falls back to
        // mCurrentVideoPath when its query yields no cursor.
        startTrimActivity(Uri.parse(mCurrentVideoPath));
      }
    }
    if (requestCode == REQUEST_VIDEO_TRIMMED && resultCode == RESULT_OK) {
      // The added path and the thumbnail tag set in extractGalleryVideo both come from this extra,
      // so deleting the thumbnail removes this entry.
      mVideoPaths.add(data.getStringExtra(REQUEST_TRIMMED_VIDEO_PATH));
      extractGalleryVideo(data);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Adding 0.5 before truncating rounds to the nearest pixel: 64 dp at density 2.625 is 168.5 and
   * gives 168, at density 1.5 it is 96.5 and gives 96.
   */
  private int dpToPixel(Context ctx, int dp) {
    float scale = ctx.getResources().getDisplayMetrics().density;
    return (int) (dp * scale + 0.5f);
  }

  /**
   * Shortcut for a title and message with a single OK button that only closes the dialog.
   */
  private Dialog createDialog(final Context ctx, String title, String message) {
    return createDialog(ctx, title, message, null, null, null, null);
  }

  /**
   * A null title or message leaves the layout's own text; a null or empty positive label falls
   * back to an OK button with no action, and the negative button is added only with a label. The
   * dialog is returned unshown, so callers call show().
   */
  private Dialog createDialog(final Context ctx, String title, String message, String positiveButtonText, String negativeButtonText,
                              DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

    View customView = LayoutInflater.from(ctx).inflate(R.layout.dialog, null);
    builder.setView(customView);

    if (title != null) {
      TextView txtTitle = customView.findViewById(R.id.txtTitle);
      txtTitle.setText(title);
    }
    if (message != null) {
      TextView txtMessage = customView.findViewById(R.id.txtMessage);
      txtMessage.setText(message);
    }

    if (positiveButtonText == null || positiveButtonText.isEmpty()) {
      builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {

        }
      });
    } else {
      builder.setPositiveButton(positiveButtonText, positiveClickListener);
    }

    if (negativeButtonText != null && !negativeButtonText.isEmpty()) {
      builder.setNegativeButton(negativeButtonText, negativeClickListener);
    }

    AlertDialog dialog = builder.create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ctx.getResources().getColor(R.color.colorPrimary));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ctx.getResources().getColor(R.color.colorPrimary));
      }
    });

    return dialog;
  }

  /**
   * Decodes in two passes: bounds only first, then pixels with a sample size chosen from the
   * height and enlarged if the width would still exceed the target. For 4000 wide by 3000 high and
   * a 168 px target: 3000/168 is about 17.9, rounded to 18; 4000/18 is 222, above 168, so it
   * becomes round(4000/168) = 24. RGB_565 stores two bytes per pixel.
   */
  private Bitmap decodeSampledBitmapFromFile(String pathFile, int reqWidth, int reqHeight) {

    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(pathFile, options);

    // Calculate inSampleSize
    int heightBitmap = options.outHeight;
    int widthBitmap = options.outWidth;
    int inSampleSize = 1;

    options.inPreferredConfig = Bitmap.Config.RGB_565;

    // Images no taller than the target keep sample size 1 unless the width check raises it.
    if (heightBitmap > reqHeight) {
      inSampleSize = Math.round((float) heightBitmap / (float) reqHeight);
    }
    int expectedWidth = widthBitmap / inSampleSize;

    if (expectedWidth > reqWidth) {
      inSampleSize = Math.round((float) widthBitmap / (float) reqWidth);
    }

    options.inSampleSize = inSampleSize;

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;

    return BitmapFactory.decodeFile(pathFile, options);
  }

  /**
   * Adds a camera photo's thumbnail to the image row, tagged with pathFile. Pixels are read from
   * mCurrentPhotoPath, which onActivityResult also passes in as pathFile.
   */
  private void displayTakenPicture(String pathFile) {
    final ImageView newImageView = new ImageView(getActivity());
    LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(dpToPixel(getActivity(), THUMB_SIZE), dpToPixel(getActivity(), THUMB_SIZE));
    int padding = dpToPixel(getActivity(), THUMB_PADDING);
    layoutParam.setMargins(padding, padding, padding, padding);
    newImageView.setLayoutParams(layoutParam);
    newImageView.setAdjustViewBounds(true);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(mCurrentPhotoPath, options);
    int imageWidth = options.outWidth;
    int imageHeight = options.outHeight;
    // Uses the smaller integer ratio so neither side falls below the thumbnail: 3000 by 4000 with
    // 128 px thumbs gives 23 and 31, so 23. An image smaller than the thumb gives 0, which the
    // decoder treats like 1.
    int scaleFactor = Math.min(imageWidth / dpToPixel(getActivity(), THUMB_SIZE), imageHeight / dpToPixel(getActivity(), THUMB_SIZE));
    options.inJustDecodeBounds = false;
    options.inSampleSize = scaleFactor;
    options.inPurgeable = true;
    Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
    newImageView.setImageBitmap(bitmap);

    // The tag is the path string, so a confirmed delete removes that string from mPicturePaths;
    // remove drops one equal entry per confirm, so a file added twice needs two deletes.
    newImageView.setTag(pathFile);
    newImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        createDialog(getActivity(), "Löschen", getString(R.string.message_dialog_delete_taken_picture),
            "Ok", "Abbrechen", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                if (view.getTag() instanceof String) {
                  String strTag = (String) view.getTag();
                  mPicturePaths.remove(strTag);
                  mLlImageScroller.removeView(view);
                }
              }
            }, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
              }
            }).show();
      }
    });
    mLlImageScroller.addView(newImageView);
  }

  /**
   * Camera-video counterpart of displayTakenPicture; hides the add-video button while the
   * thumbnail is shown, and a confirmed delete brings it back. The thumbnail is taken from
   * mCurrentVideoPath.
   */
  private void displayTakenVideo(String pathFile) {
    mBtnGetVideo.setVisibility(View.GONE);
    final ImageView newImageView = new ImageView(getActivity());
    LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(dpToPixel(getActivity(), THUMB_SIZE), dpToPixel(getActivity(), THUMB_SIZE));
    int padding = dpToPixel(getActivity(), THUMB_PADDING);
    layoutParam.setMargins(padding, padding, padding, padding);
    newImageView.setLayoutParams(layoutParam);
    newImageView.setAdjustViewBounds(true);

    Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(mCurrentVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
    newImageView.setImageBitmap(thumbnail);
    newImageView.setTag(pathFile);
    newImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        createDialog(getActivity(), "Löschen", getString(R.string.message_dialog_delete_taken_video),
            "Ok", "Abbrechen", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                if (view.getTag() instanceof String) {
                  String strTag = (String) view.getTag();
                  mVideoPaths.remove(strTag);
                  mLlVideoScroller.removeView(view);
                  mBtnGetVideo.setVisibility(View.VISIBLE);
                }
              }
            }, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
              }
            }).show();
      }
    });
    mLlVideoScroller.addView(newImageView);
  }

  /**
   * Starts the camera only when some app handles capture and the target file was created; the
   * FileProvider Uri lets the camera app write into that file. In every other case nothing
   * happens.
   */
  private void dispatchTakePictureIntent() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Ensure that there's a camera activity to handle the intent
    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
      // Create the File where the photo should go
      File photoFile = null;
      try {
        // Also sets mCurrentPhotoPath, which the capture result depends on.
        photoFile = createImageFile();
      } catch (IOException ex) {
        // Error occurred while creating the File
        Timber.e("Error creating file for image capture!");
      }
      // Continue only if the File was successfully created
      if (photoFile != null) {
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "at.orf.android.orftirol.provider", photoFile));
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
      }
    }
  }

  /**
   * The 30-second duration limit is passed to the capture app.
   */
  private void dispatchTakeVideoIntent() {
    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    int quality = 0; // 0 == Low
    int limitDurationInSeconds = 30;
    takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, limitDurationInSeconds);
    takeVideoIntent.putExtra("EXTRA_VIDEO_QUALITY", quality);
    if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
      File videoFile = null;
      try {
        videoFile = createVideoFile();
      } catch (IOException ex) {
        // Error occurred while creating the File
        Timber.e("Error creating file for video capture!");
      }
      if (videoFile != null) {
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "at.orf.android.orftirol.provider", videoFile));
        startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
      }
    }
  }

  /**
   * Turns the Uri into a file path through the DATA column, or uses mCurrentVideoPath when the
   * query returns no cursor, and hands it to the trim activity; its result arrives as
   * REQUEST_VIDEO_TRIMMED.
   */
  private void startTrimActivity(Uri uri) {
    String newPath;
    String[] filePathColumn = {MediaStore.Video.Media.DATA};
    Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
    if (cursor == null) {
      newPath = mCurrentVideoPath;
    } else {
      // Only the first row is read, as one Uri stands for one video.
      cursor.moveToFirst();
      int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
      newPath = cursor.getString(columnIndex);
      cursor.close();
    }
    Intent trimIntent = new Intent(getActivity().getApplicationContext(), TrimVideoUploadActivity.class);
    trimIntent.putExtra(TrimVideoUploadActivity.EXTRA_VIDEO_PATH, newPath);
    startActivityForResult(trimIntent, REQUEST_VIDEO_TRIMMED);
  }

  /**
   * Creates an empty jpg in the public pictures directory; createTempFile adds a generated part
   * after the prefix, so two shots in the same second get different names. Saves the path and
   * broadcasts a media-scan request for the file.
   */
  private File createImageFile() throws IOException {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String imageFileName = "JPEG_" + timeStamp + "_";
    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    File image = File.createTempFile(
        imageFileName,  /* prefix */
        ".jpg",         /* suffix */
        storageDir      /* directory */
    );

    mCurrentPhotoPath = image.getAbsolutePath();
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    Uri contentUri = FileProvider.getUriForFile(getActivity(), "at.orf.android.orftirol.provider", image);
    mediaScanIntent.setData(contentUri);
    getContext().sendBroadcast(mediaScanIntent);
    return image;
  }

  /**
   * Same as createImageFile for an mp4 in the public movies directory; the path goes to
   * mCurrentVideoPath.
   */
  private File createVideoFile() throws IOException {
    // Create a video file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String videoFileName = "MP4_" + timeStamp + "_";
    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    File video = File.createTempFile(
        videoFileName,  /* prefix */
        ".mp4",         /* suffix */
        storageDir      /* directory */
    );

    mCurrentVideoPath = video.getAbsolutePath();
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    Uri contentUri = FileProvider.getUriForFile(getActivity(), "at.orf.android.orftirol.provider", video);
    mediaScanIntent.setData(contentUri);
    getContext().sendBroadcast(mediaScanIntent);
    return video;
  }

  /**
   * Opens the image picker, or shows an error dialog when no installed app can handle it.
   */
  private void dispatchSelectPictureFromGalleryIntent() {
    Intent pictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    if (pictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
      startActivityForResult(pictureIntent, REQUEST_IMAGE_GALLERY);
    } else {
      showDialog(getActivity().getString(R.string.message_error_no_image_selection_app_found));
    }
  }

  private void dispatchSelectVideoFromGalleryIntent() {
    Intent videoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    if (videoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
      startActivityForResult(videoIntent, REQUEST_VIDEO_GALLERY);
    } else {
      showDialog(getActivity().getString(R.string.message_error_no_video_selection_app_found));
    }
  }

  // helper
  private void enablePlay(boolean isEnabled) {
    // Disabled buttons are dimmed to half opacity, enabled ones fully opaque.
    mBtnPlay.setEnabled(isEnabled);
    if (isEnabled) {
      mBtnPlay.setAlpha(1f);
    } else {
      mBtnPlay.setAlpha(0.5f);
    }
  }

  private void enableRemove(boolean isEnabled) {
    mBtnRemove.setEnabled(isEnabled);
    if (isEnabled) {
      mBtnRemove.setAlpha(1f);
    } else {
      mBtnRemove.setAlpha(0.5f);
    }

  }

  /**
   * Resolves the picked image to a file path through the DATA column and adds a thumbnail plus its
   * path; a null path shows an error dialog and adds nothing.
   */
  private void extractGalleryImage(Intent data) {
    Uri selectedImage = data.getData();
    String[] filePathColumn = {MediaStore.Images.Media.DATA};
    // A Cursor is a collection of rows, each of which has one or more columns. Each row corresponds to a single entity and each column to one aspect of that entity. Default cursor location is index -1.
    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
    cursor.moveToFirst();
    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
    String picturePath = cursor.getString(columnIndex);
    cursor.close();
    if (picturePath != null) {
      File file = new File(picturePath);
      ImageView newImageView = new ImageView(getActivity());
      LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(dpToPixel(getActivity(), THUMB_SIZE), dpToPixel(getActivity(), THUMB_SIZE));
      int padding = dpToPixel(getActivity(), THUMB_PADDING);
      layoutParam.setMargins(padding, padding, padding, padding);
      newImageView.setLayoutParams(layoutParam);
      newImageView.setAdjustViewBounds(true);
      // The bitmap is sampled down toward thumbnail size so large photos are not decoded at full
      // resolution.
      newImageView.setImageBitmap(decodeSampledBitmapFromFile(file.getAbsolutePath(), dpToPixel(getActivity(), THUMB_SIZE), dpToPixel(getActivity(), THUMB_SIZE)));
      newImageView.setTag(picturePath);
      newImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

          createDialog(getActivity(), "Löschen", getString(R.string.message_dialog_remove_image),
              "Ok", "Abbrechen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  if (view.getTag() instanceof String) {
                    String strTag = (String) view.getTag();
                    mPicturePaths.remove(strTag);
                    mLlImageScroller.removeView(view);
                  }
                }
              }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
              }).show();
        }
      });
      // The path is added only together with its view, keeping the list and the row in step.
      mPicturePaths.add(picturePath);
      mLlImageScroller.addView(newImageView);
    } else {
      createDialog(getActivity(), "Fehler", getString(R.string.message_dialog_error_add_image)).show();
    }
  }

  /**
   * With the trim extra, the file path is turned into a FileProvider Uri and queried; when the
   * query gives no cursor or lacks the DATA column, the Uri's own path is used. A missing path
   * shows an error dialog.
   */
  private void extractGalleryVideo(Intent data) {
    Uri selectedVideo;
    String newPath = null;
    if (data.getStringExtra(REQUEST_TRIMMED_VIDEO_PATH) != null) {
      newPath = data.getStringExtra(REQUEST_TRIMMED_VIDEO_PATH);
      selectedVideo = FileProvider.getUriForFile(getActivity(), "at.orf.android.orftirol.provider", new File(newPath));
    } else {
      selectedVideo = data.getData();
    }
    String[] filePathColumn = {MediaStore.Video.Media.DATA};
    // A Cursor is a collection of rows, each of which has one or more columns. Each row corresponds to a single entity and each column to one aspect of that entity. Default cursor location is index -1.
    Cursor cursor = getActivity().getContentResolver().query(selectedVideo, filePathColumn, null, null, null);
    String videoPath;
    if (cursor == null) {
      videoPath = selectedVideo.getPath();
    } else {
      cursor.moveToFirst();
      int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
      Log.d("xxx", "!!!!!!!!!!!!!!! " + columnIndex);
      // getColumnIndex returns -1 when the column is absent, so the Uri path is used instead.
      if (columnIndex != -1) {
        videoPath = cursor.getString(columnIndex);
      } else {
        videoPath = selectedVideo.getPath();
      }
      cursor.close();
    }

    if (videoPath != null) {
      // Hiding the add button allows one video thumbnail at a time; a confirmed delete shows it
      // again.
      mBtnGetVideo.setVisibility(View.GONE);
      final ImageView newImageView = new ImageView(getActivity());
      LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(dpToPixel(getActivity(), THUMB_SIZE), dpToPixel(getActivity(), THUMB_SIZE));
      int padding = dpToPixel(getActivity(), THUMB_PADDING);
      layoutParam.setMargins(padding, padding, padding, padding);
      newImageView.setLayoutParams(layoutParam);
      newImageView.setAdjustViewBounds(true);
      // With the trim extra, the thumbnail and tag use the trimmed path, so the tag equals the
      // entry added to mVideoPaths.
      if (data.getStringExtra(REQUEST_TRIMMED_VIDEO_PATH) != null) {
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(new File(newPath).getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
        newImageView.setImageBitmap(thumbnail);
        newImageView.setTag(newPath);
      } else {
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(new File(videoPath).getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
        newImageView.setImageBitmap(thumbnail);
        newImageView.setTag(videoPath);
      }

      newImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

          createDialog(getActivity(), "Löschen", getString(R.string.message_dialog_remove_video),
              "Ok", "Abbrechen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  if (view.getTag() instanceof String) {
                    String strTag = (String) view.getTag();
                    mVideoPaths.remove(strTag);
                    mLlVideoScroller.removeView(view);
                    mBtnGetVideo.setVisibility(View.VISIBLE);
                  }
                }
              }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
              }).show();
        }
      });
      mLlVideoScroller.addView(newImageView);
    } else {
      createDialog(getActivity(), "Fehler", getString(R.string.message_dialog_error_add_video)).show();
    }
  }

  /**
   * Titled with the app name, with one OK button.
   */
  private void showDialog(String message) {
    createDialog(getActivity(), getActivity().getResources().getString(R.string.app_name), message).show();
  }

  /**
   * Hides the keyboard only when a view in the activity has focus, since its window token is
   * needed.
   */
  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(INPUT_METHOD_SERVICE);
    View view = getActivity().getCurrentFocus();
    if (view != null) {
      imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  /**
   * After a successful send: clears the message text, the attachments and the clip, while the name
   * and email fields keep their values.
   */
  private void resetMessageContent() {
    mEdtMessage.setText("");
    enableRemove(audioFileExists());
    mBtnRemove.setEnabled(true);
    int imageScrollerChildCount = mLlImageScroller.getChildCount();
    int videoScrollerChildCount = mLlVideoScroller.getChildCount();
    // Removes from the last child down to index 1, so child 0 of each row stays; going downward
    // keeps the remaining indexes valid during removal.
    for (int i = imageScrollerChildCount - 1; i > 0; i--) {
      mLlImageScroller.removeViewAt(i);
    }
    for (int i = videoScrollerChildCount - 1; i > 0; i--) {
      mLlVideoScroller.removeViewAt(i);
    }
    mPicturePaths.clear();
    mVideoPaths.clear();
    mBtnGetVideo.setVisibility(View.VISIBLE);
    // The play and remove buttons are disabled only if the clip was actually deleted.
    if (deleteAudioFile()) {
      enableRemove(false);
      enablePlay(false);
    }

  }

  private void observeMessageToOe3() {

  }

  /**
   * Runs the upload off the main thread; the Boolean result chooses between reset plus success
   * toast and an error dialog, and both clear the loading panel and mIsSending.
   */
  private class SendMessageOperation extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
      return new MessageToOe3Request(versionCode, versionName, message, firstname, lastname, email, null, null, null, mFilePath, mPicturePaths, mVideoPaths).loadDataFromNetwork();
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
      // Nothing is touched when the fragment is no longer attached by the time the request ends.
      if (isAdded()) {
        if (isSuccess) {
          mLoadingView.setVisibility(View.GONE);
          resetMessageContent();
          Toast.makeText(getActivity(), getString(R.string.message_success_send), Toast.LENGTH_LONG).show();
          mIsSending = false;
        } else {
          showDialog(getString(R.string.message_error_send_failed));
          mLoadingView.setVisibility(View.GONE);
          mIsSending = false;
        }
      }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Records the microphone into mFilePath. The setup calls run in the order MediaRecorder demands:
   * source, then format, then output file and encoder, then prepare, then start; another order
   * throws IllegalStateException.
   */
  private void startRecording() {
    Timber.d("startRecording()");
    mIsRecording = true;
    mBtnRecord.setImageResource(R.drawable.btn_microphone_blue);

    mRecorder = new MediaRecorder();
    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    mRecorder.setOutputFile(mFilePath);
    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

    try {
      mRecorder.prepare();
      // The timer starts only after prepare succeeds; each tick shows the whole seconds left, e.g.
      // 9,400 ms left shows 9, and after 15 seconds onFinish stops the recording.
      mCountDown = new CountDownTimer(15000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
          mTxtAudioDescription.setText(getString(R.string.message_text_audio_description, (millisUntilFinished / 1000)));
        }

        @Override
        public void onFinish() {
          stopRecording();
        }
      }.start();
    } catch (IOException e) {
      Timber.e("prepare() failed");
      mIsRecording = false;
      // An unprepared recorder can't start: it is released and the button shows no recording.
      mBtnRecord.setImageResource(R.drawable.btn_microphone_red);
      mRecorder.release();
      return;
    }

    mRecorder.start();
  }

  /**
   * Does its work only while mIsRecording is set, so a call from the timer, a tap or onPause after
   * recording has ended only resets the tag.
   */
  private void stopRecording() {
    Timber.d("stopRecording()");
    if (mIsRecording) {
      mBtnRecord.setImageResource(R.drawable.btn_microphone_red);

      if (mCountDown != null) {
        mCountDown.cancel();
      }

      mTxtAudioDescription.setText(getString(R.string.message_text_audio_description, 15));

      enablePlay(audioFileExists());
      enableRemove(audioFileExists());
      mBtnRemove.setEnabled(true);

      if (mRecorder != null) {
        try {
          // stop() throws a RuntimeException when no valid data was recorded, for example when
          // stopped right after start; the partial file is then deleted. The finally block
          // releases the recorder and clears the flag in both cases.
          mRecorder.stop();
        } catch (RuntimeException stopException) {
          if (audioFileExists()) {
            deleteAudioFile();
          }
        } finally {
          mRecorder.reset();
          mRecorder.release();
          mIsRecording = false;
        }
      }
    }
    // Reset even when nothing was recording, so the next tap starts a recording.
    mBtnRecord.setTag(false);
  }

  /**
   * Returns false when the file is missing or cannot be deleted.
   */
  private boolean deleteAudioFile() {
    File file = new File(mFilePath);
    return file.delete();
  }

  private boolean audioFileExists() {
    File file = new File(mFilePath);
    return file.exists();
  }

  private boolean hasMicrophone() {
    return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
  }

  /**
   * Prepares asynchronously so the main thread is not blocked; playback starts in onPrepared. The
   * listeners are this fragment.
   */
  private void startPlaying() {
    Timber.d("startPlaying()");
    mBtnPlay.setImageResource(R.drawable.btn_pause_blue);
    mPlayer = new MediaPlayer();
    try {
      mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mPlayer.setWakeMode(getActivity().getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
      mPlayer.setDataSource(mFilePath);

      mPlayer.setOnPreparedListener(this);
      mPlayer.setOnErrorListener(this);
      mPlayer.setOnCompletionListener(this);
      mPlayer.prepareAsync(); // asynchronous
    } catch (IOException e) {
      Timber.e("prepare() failed");
    }
  }

  /**
   * Releasing frees the player's native resources, and clearing the field lets onPause and the
   * next tap see no player.
   */
  private void stopPlaying() {
    Timber.d("stopPlaying()");
    mBtnPlay.setImageResource(R.drawable.btn_play_blue);
    if (mPlayer != null) {
      mPlayer.release();
      mPlayer = null;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    Timber.d("prepared");
    mPlayer.start();
  }

  /**
   * Returning true marks the error as handled, so onCompletion is not called for it; reset returns
   * the player to its idle state.
   */
  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    mPlayer.reset();
    Timber.d("Playback failed - reset");
    return true;
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    // Icon and tag go back to idle so the next tap starts playback again.
    mBtnPlay.setImageResource(R.drawable.btn_play_blue);
    mBtnPlay.setTag(false);
    // The next tap builds a new player, so this one is released now.
    stopPlaying();
    Timber.d("Playback finished");
  }
}
