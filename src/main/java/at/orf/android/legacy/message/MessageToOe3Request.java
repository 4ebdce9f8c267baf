package at.orf.android.legacy.message;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import timber.log.Timber;

import static org.koin.java.KoinJavaComponent.get;

/**
 * Sends one message as a multipart form: the text fields that are set, the audio file if it exists
 * and every picture and video file. Blocking; the fragment calls it off the main thread. The base
 * URL is the setting KEY_MESSAGE_API_BASEURL (default below), the form goes to its "message".
 */
public class MessageToOe3Request {

  /**
   * Every file goes with one generic binary type; the part name (audio, picture, video) tells them
   * apart.
   */
  private static final MediaType FILE_TYPE = MediaType.parse("application/octet-stream");

  /**
   * FORM gives multipart/form-data; otherwise the builder defaults to multipart/mixed.
   */
  private final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);

  /**
   * picturePaths and videoPaths are iterated directly and must not be null. Null text fields are
   * left out.
   */
  public MessageToOe3Request(int versionCode, String versionName, String message, String firstName, String lastName, String email,
                             String reference1, String reference2, String reference3, String audioFilePath, List<String> picturePaths, List<String> videoPaths) {
    addText("versionCode", String.valueOf(versionCode));
    addText("versionName", versionName);
    addText("message", message);
    addText("firstName", firstName);
    addText("lastName", lastName);
    addText("email", email);
    addText("reference1", reference1);
    addText("reference2", reference2);
    addText("reference3", reference3);
    // Without a path, or with no file at it, the audio part is left out.
    if (audioFilePath != null && new File(audioFilePath).exists()) {
      addFile("audio", audioFilePath);
    }
    // One part named "picture" per file, in list order.
    for (String picturePath : picturePaths) {
      addFile("picture", picturePath);
    }
    for (String videoPath : videoPaths) {
      addFile("video", videoPath);
    }
  }

  private void addText(String name, String value) {
    if (value != null) {
      body.addFormDataPart(name, value);
    }
  }

  private void addFile(String name, String path) {
    File file = new File(path);
    // Only the last path segment is sent as the file name. The file is read when the body is
    // written, not here.
    body.addFormDataPart(name, file.getName(), RequestBody.create(file, FILE_TYPE));
  }

  /**
   * True when the server answered with a success status.
   */
  public Boolean loadDataFromNetwork() {
    SharedPreferences preferences = get(SharedPreferences.class);
    OkHttpClient client = get(OkHttpClient.class);
    // "message" is appended by plain concatenation, so the setting must end in "/".
    String endpoint = preferences.getString("KEY_MESSAGE_API_BASEURL", "https://amessage.example/message-api/");
    // url() throws IllegalArgumentException for an unparsable endpoint, outside the try below.
    Request request = new Request.Builder().url(endpoint + "message").post(body.build()).build();
    try (Response response = client.newCall(request).execute()) {
      return response.isSuccessful();
    } catch (IOException e) {
      Timber.e(e, "message upload failed");
      return false;
    }
  }
}
