package com.hs.sosnow;

import android.app.Service;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Evidence stream started by the emergency protocol. Each round takes a still photo with the back
 * and the front camera, then records a video clip with each while the microphone records audio.
 * Files go to getExternalFilesDir(null) as BACK_n, FRONT_n and AUDIO_n, one n per round, and each
 * finished file is uploaded with the incident token. A camera the device lacks is skipped.
 */
@SuppressWarnings("deprecation")
public class SmartEvidenceService extends Service {

    /** True from the start command until the service is destroyed; the dashboard banner reads it. */
    public static boolean isServiceRunning = false;

    static final long CLIP_MS = 10_000;
    private static final String CHANNEL_ID = "evidence_stream";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Shared by every run of the service, so uploads still queued when it stops go on. */
    private static final ExecutorService uploader = Executors.newSingleThreadExecutor();
    private String incidentToken = "active";
    /** The n of the current round's file names; 0 until the first round starts. */
    private long round = 0;
    private Recording video, audio;

    /** A recorder with its file and, for video, the camera it holds. */
    private static class Recording {
        MediaRecorder recorder;
        Camera camera;
        FileOutputStream out;
        File file;
        String type;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("INCIDENT_TOKEN")) incidentToken = intent.getStringExtra("INCIDENT_TOKEN");
        isServiceRunning = true;
        if (round == 0) {
            PowerButtonService.startInForeground(this, 2, CHANNEL_ID, "Evidence stream",
                    "Evidence Stream: ACTIVE (Dual Cam & Audio)", "Recording evidence • PIN required to stop");
            recordRound();
        }
        return START_STICKY;
    }

    /** Photos one camera after the other, then the two clips in turn with audio across both. */
    private void recordRound() {
        round = System.currentTimeMillis();
        takePhoto(Camera.CameraInfo.CAMERA_FACING_BACK, "BACK_", () ->
                takePhoto(Camera.CameraInfo.CAMERA_FACING_FRONT, "FRONT_", () -> {
                    audio = startRecording(-1, "AUDIO_");
                    video = startRecording(Camera.CameraInfo.CAMERA_FACING_BACK, "BACK_");
                    handler.postDelayed(() -> {
                        finish(video);
                        video = startRecording(Camera.CameraInfo.CAMERA_FACING_FRONT, "FRONT_");
                        handler.postDelayed(() -> {
                            finish(video);
                            finish(audio);
                            video = audio = null;
                            recordRound();
                        }, CLIP_MS);
                    }, CLIP_MS);
                }));
    }

    private void takePhoto(int facing, String prefix, Runnable next) {
        int id = cameraId(facing);
        if (id < 0) { next.run(); return; }
        File file = evidenceFile(prefix, ".jpg");
        Camera camera = null;
        try {
            camera = Camera.open(id);
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, (data, cam) -> {
                cam.release();
                try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); } catch (Exception ignored) {}
                upload(file, "IMAGE");
                // Stopped while the picture was taken: the photo is kept, the round goes no further.
                if (isServiceRunning) next.run();
            });
        } catch (Exception e) {
            if (camera != null) camera.release();
            next.run();
        }
    }

    /** Starts a video recording with the camera facing that way, or audio alone for facing -1. */
    private Recording startRecording(int facing, String prefix) {
        boolean isVideo = facing >= 0;
        int id = isVideo ? cameraId(facing) : -1;
        if (isVideo && id < 0) return null;
        Recording r = new Recording();
        r.type = isVideo ? "VIDEO" : "AUDIO";
        r.file = evidenceFile(prefix, isVideo ? ".mp4" : ".m4a");
        try {
            r.out = new FileOutputStream(r.file);
            r.recorder = new MediaRecorder();
            if (isVideo) {
                r.camera = Camera.open(id);
                r.camera.unlock();
                r.recorder.setCamera(r.camera);
                r.recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            } else {
                r.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            r.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (isVideo) r.recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            else r.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.recorder.setOutputFile(r.out.getFD());
            r.recorder.prepare();
            r.recorder.start();
        } catch (Exception e) {
            // The device refused this recording: finish() still releases what was opened and
            // uploads what the file holds.
        }
        return r;
    }

    /** Stops the recording, releases its recorder and camera, and uploads the file. */
    private void finish(Recording r) {
        if (r == null) return;
        // stop() throws when nothing was recorded; the file is kept all the same.
        try { r.recorder.stop(); } catch (Exception ignored) {}
        try { r.recorder.release(); } catch (Exception ignored) {}
        try { r.out.close(); } catch (Exception ignored) {}
        if (r.camera != null) r.camera.release();
        upload(r.file, r.type);
    }

    private File evidenceFile(String prefix, String extension) {
        return new File(getExternalFilesDir(null), prefix + round + extension);
    }

    private static int cameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) return id;
        }
        return -1;
    }

    /** Sends the file with the user's token, the incident token and its evidence type. */
    private void upload(File file, String type) {
        String token = getSharedPreferences("SosNowPrefs", MODE_PRIVATE).getString("AUTH_TOKEN", "");
        String incident = incidentToken;
        uploader.execute(() -> {
            try {
                URL url = new URL(AppConfig.SERVER_BASE_URL + "?action=upload_evidence&incident_token=" + URLEncoder.encode(incident, "UTF-8")
                        + "&evidence_type=" + type + "&file_name=" + URLEncoder.encode(file.getName(), "UTF-8"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST"); conn.setDoOutput(true);
                conn.setRequestProperty("Authorization", token);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                try (InputStream in = new FileInputStream(file); OutputStream os = conn.getOutputStream()) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
                }
                conn.getInputStream().close();
            } catch (Exception ignored) {
                // The local file stays as evidence when the upload fails.
            }
        });
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        finish(video);
        finish(audio);
        isServiceRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
