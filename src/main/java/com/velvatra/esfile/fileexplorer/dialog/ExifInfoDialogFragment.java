/*
 * Shows a bottom sheet with a file's name, path and size, and then either video details or photo
 * details, chosen by the file's category. For videos it reads date, duration and dimensions with
 * MediaMetadataRetriever. It can read codec names with MediaExtractor and, when that finds none,
 * with an ExoPlayer media period, whose callback may overwrite the rows later. For other files it
 * reads EXIF data from a fresh input stream and falls back to decoding image bounds. Rows are
 * hidden by setting their layout height to zero. The shared static date formats have their time
 * zone reset to the device default before parsing.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.remote.CachedFileEntry;
import com.velvatra.esfile.fileexplorer.remote.FileCategory;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileIntents;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.viewer.CodecManager;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ExifInfoDialogFragment extends BaseDialogFragment {

    /**
     * Logs MediaExtractor failures at severe level and each ExoPlayer track format at fine level.
     */
    private static final Logger LOG = Logger.getLogger("FileManager.ExifInfoDialogFragment");

    /**
     * Because matches() must cover the whole string, the surrounding .* lets any position hold a
     * digit from 1 to 9. A date made only of zeros, separators and blanks, such as 0000:00:00
     * 00:00:00, fails the match and is never parsed.
     */
    private static final Pattern DIGIT_PATTERN = Pattern.compile(".*[1-9].*");

    /**
     * Parses EXIF DateTime text: year, month and day joined by colons, then a space and the time.
     * The value holds no zone, so parseExifDate sets this shared instance to the device default
     * zone before each parse.
     */
    private static SimpleDateFormat EXIF_DATE_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);

    /**
     * Parses the date string that MediaMetadataRetriever returns for videos, with a T between the
     * date and the time. The static block below picks its exact pattern.
     */
    private static SimpleDateFormat ISO_DATE_FORMAT;

    /**
     * Second attempt for video dates: a date without a time, with the parts separated by spaces,
     * read in the device default zone.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy MM dd", Locale.US);

    static {
        // When AppSettings reports support for the X zone letter, the offset written in the string
        // is honoured. An IllegalArgumentException from the constructor leaves the field null, so
        // the fallback below still runs.
        if (AppSettings.supportsIsoZonePattern()) {
            try {
                ISO_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSSX", Locale.US);
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }
        // The fallback matches a literal trailing Z and pins the format to UTC, so only strings
        // that end in Z parse. A string with any other offset fails here and then goes to the
        // date-only format.
        if (ISO_DATE_FORMAT == null) {
            ISO_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
            ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    /**
     * Opens the stream that photo metadata is read from. loadArguments acquires it and onDestroy
     * releases it.
     */
    private FileSource fileSource;
    /**
     * The item that openStream passes to fileSource. In newInstanceForFile it is looked up by
     * absolute path, separately from fileInfo.
     */
    private FileItem streamInfo;
    /**
     * Supplies the name, path, size, category, last-modified fallback time and the video data
     * source. It is dereferenced without a null check.
     */
    private FileItem fileInfo;

    /**
     * These views are assigned in createContentView and must be bound before loadInfo writes to
     * them.
     */
    TextView fileNameView;
    TextView filePathView;
    TextView fileSizeView;

    TextView imageSizeView;
    TextView durationView;

    /**
     * General detail rows. For photos they hold F-number, focal length, ISO and exposure. For
     * videos the first holds the video codec and the third the audio codec.
     */
    TextView detailView1;
    TextView detailView2;
    TextView detailView3;
    TextView detailView4;
    TextView cameraView;
    TextView dateTimeView;
    ImageView infoIconView;
    ImageView detailsIconView;

    /**
     * The arguments Bundle is empty. The three values are held only in the fields that setFileInfo
     * sets on this instance.
     */
    public static ExifInfoDialogFragment newInstance(FileSource fileSource,
                                                     FileItem streamInfo, FileItem fileInfo) {
        Bundle args = new Bundle();
        ExifInfoDialogFragment fragment = new ExifInfoDialogFragment();
        fragment.setFileInfo(fileSource, streamInfo, fileInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resolves the helper for a local file and looks up its stream item by absolute path. On
     * FileSystemException it reports through releaseFail and returns null, so callers must handle
     * a null fragment.
     */
    public static ExifInfoDialogFragment newInstanceForFile(File file, FileItem fileInfo) {
        try {
            FileSource fileSource = FileHelperFactory.getHelperForFile(file);
            return ExifInfoDialogFragment.newInstance(fileSource, fileSource.getFile(file.getAbsolutePath()), fileInfo);
        } catch (FileSystemException e) {
            AssertHelper.releaseFail("local file getFileInfo failed");
            return null;
        }
    }

    /**
     * A time of zero or less, such as a missing value, shows "-". dateOnly picks the date-only
     * formatter, which is used when the parsed value carried no time of day.
     */
    private void showDateTime(Context context, long time, boolean dateOnly) {
        String dateTime = "-";
        if (time > 0) {
            if (dateOnly) {
                dateTime = DisplayUtils.formatDate(context, time);
            } else {
                dateTime = DisplayUtils.formatDateTime(context, time);
            }
        }
        dateTimeView.setText(dateTime);
    }

    /**
     * Uses the EXIF capture time when it parses to a positive value. Otherwise it takes the file's
     * last-modified time.
     */
    private void showExifDateTime(Context context, ExifInterface exif) {
        long time = 0;
        if (exif != null) {
            time = parseExifDate(exif);
        }
        // parseExifDate returns -1 when the tag is missing or unparsable, so the check below also
        // covers a null exif, where time stays 0.
        if (time <= 0) {
            time = fileInfo.getLastModified();
        }
        showDateTime(context, time, false);
    }

    /**
     * Fills three independent rows: make and model, F-number with focal length, and ISO with
     * exposure. A pair row is hidden unless both of its values are positive, and the icon is
     * hidden when no row is shown. This method only hides views, so rows shown here keep their
     * current heights.
     */
    private void showCameraInfo(ExifInterface exif) {
        detailsIconView.setImageResource(R.drawable.ic_photo_camera);
        if (exif != null) {
            String model = exif.getAttribute(ExifInterface.TAG_MODEL);
            String make = exif.getAttribute(ExifInterface.TAG_MAKE);
            boolean dot = false;
            boolean lens = false;
            boolean camera = false;
            // Both make and model are needed. Only the first letter of make is upper-cased; for
            // example make xyz and model M1 become "Xyz M1". An empty make still formats, leaving
            // a leading space.
            if (make != null && model != null) {
                if (make.length() > 0) {
                    make = make.substring(0, 1).toUpperCase() + make.substring(1);
                }
                String camData = String.format("%s %s", make, model);
                cameraView.setText(camData);
                camera = true;
            } else {
                hideView(cameraView);
            }

            String fNumber = "";
            // -1 is the default for a missing tag, so only positive values print. For example 2.8
            // becomes "F2.8" and 4.25 becomes "4.25 mm" below.
            double f = exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, -1);
            if (f > 0) {
                fNumber = String.format(Locale.US, "F%.1f", f);
            }
            detailView1.setText(fNumber);

            String focalLength = "";
            double fl = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, -1);
            if (fl > 0) {
                focalLength = String.format(Locale.US, "%.2f mm", fl);
            }
            detailView2.setText(focalLength);

            // The lens row hides both halves unless both values are present, so a lone F-number is
            // never shown.
            if (f > 0 && fl > 0) {
                lens = true;
            } else {
                hideView(detailView1);
                hideView(detailView2);
            }

            // The photographic sensitivity tag is read first. The older ISO speed ratings tag is
            // read only when the first yields -1, which means it is absent.
            int iso = exif.getAttributeInt(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, -1);
            if (iso == -1) {
                iso = exif.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, -1);
            }
            String isoText = "";
            if (iso > 0) {
                isoText = String.format(Locale.US, "ISO %d", iso);
            }
            detailView3.setText(isoText);

            String exposureText = "";
            double exposure = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, -1);
            // Times under one second print as a rounded reciprocal: 0.008 gives 1/0.008 = 125, so
            // "1/125 s", and 0.003 gives 333.33, rounded to "1/333 s". One second or more prints
            // with one decimal, so 2.5 gives "2.5 s".
            if (exposure <= 0) {
                exposureText = "";
            } else if (exposure < 1) {
                long denominator = Math.round(1/exposure);
                exposureText = String.format(Locale.US, "1/%d s", denominator);
            } else {
                exposureText = String.format(Locale.US, "%.1f s", exposure);
            }
            detailView4.setText(exposureText);

            // ISO and exposure share one row, so both are hidden unless both are positive.
            if (iso > 0 && exposure > 0) {
                dot = true;
            } else {
                hideView(detailView3);
                hideView(detailView4);
            }


            if (!dot && !lens && !camera) {
                hideView(detailsIconView);
            }
        } else {
            hideAllDetails();
        }
    }

    /**
     * Takes the width and length from EXIF first. If either is missing or not positive, it opens a
     * second stream and decodes only the bounds; inJustDecodeBounds fills outWidth and outHeight
     * without allocating pixels. The duration view is cleared because photos have none.
     */
    private void showImageSize(ExifInterface exif) {
        int width = -1;
        int height = -1;
        if (exif != null) {
            width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
            height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);
        }

        if (width <= 0 || height <= 0) {
            // A new stream is needed because showPhotoInfo closes its stream before calling this
            // method.
            InputStream is = null;
            try {
                is = openStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                width = options.outWidth;
                height = options.outHeight;

                // BitmapFactory leaves -1 in the bounds when it cannot decode the data. Negative
                // values are reset to -1 so the size text stays blank.
                if (width < 0 || height < 0) {
                    width = -1;
                    height = -1;
                }

            } catch (FileSystemException | RuntimeException e) {
                // ignore
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        String imageSize = "";
        if (width > 0 && height > 0) {
            imageSize = String.format(Locale.US, "%d x %d", width, height);
        }
        imageSizeView.setText(imageSize);
        durationView.setText("");
    }

    /**
     * Tries the ISO format, then the date-only format, then the file's last-modified time. noTime
     * becomes true only when the date-only parse succeeds, so that case shows just a date.
     */
    private void showDateFromString(Context context, String dateTime) {
        long time = 0;
        boolean noTime = false;
        if (dateTime != null) {
            try {
                time = ISO_DATE_FORMAT.parse(dateTime).getTime();
            } catch (ParseException e) {
                // ignore
            }
            if (time <= 0) {
                // The default zone can change while the process runs, so the shared format is
                // re-pointed to it before each parse.
                String dateFormatId = DATE_FORMAT.getTimeZone().getID();
                TimeZone defaultZone = TimeZone.getDefault();
                if (dateFormatId != null && !dateFormatId.equals(defaultZone.getID())) {
                    DATE_FORMAT.setTimeZone(defaultZone);
                }
                try {
                    time = DATE_FORMAT.parse(dateTime).getTime();
                    noTime = true;
                } catch (ParseException e) {
                    // ignore
                }
            }
        }
        if (time <= 0) {
            time = fileInfo.getLastModified();
        }
        showDateTime(context, time, noTime);

    }

    /**
     * When both codecs are null every detail row is hidden. Otherwise all rows are shown, the
     * camera row is hidden again, and a missing codec shows "?". detailView2 and detailView4 are
     * shown here, but their text is not written here.
     */
    private void showVideoInfo(String videoCodec, String audioCodec) {
        if (videoCodec == null && audioCodec == null) {
            hideAllDetails();
        } else {
            showAllDetails();
            hideView(cameraView);
            detailsIconView.setImageResource(R.drawable.ic_movie_info);
            if (!TextUtils.isEmpty(videoCodec)) {
                detailView1.setText(videoCodec);
            } else {
                detailView1.setText("?");
            }
            if (!TextUtils.isEmpty(audioCodec)) {
                detailView3.setText(audioCodec);
            } else {
                detailView3.setText("?");
            }
        }
    }

    /**
     * The inputs are decimal strings, and the duration is in milliseconds. If either dimension
     * fails to parse, the size text stays blank. For example "1920" and "1080" give "1920 x 1080",
     * while an unparsable height leaves it at -1 and blank.
     */
    private void showVideoSize(String durationText, String widthText, String heightText) {
        int width = -1;
        int height = -1;
        if (widthText != null && heightText != null) {
            try {
                width = Integer.parseInt(widthText);
                height = Integer.parseInt(heightText);
            } catch (NumberFormatException e) {
                // ignore
            }
        }

        String imageSize = "";
        if (width > 0 && height > 0) {
            imageSize = String.format(Locale.US, "%1$s x %2$s", width, height);
        }
        imageSizeView.setText(imageSize);

        long duration = -1;
        if (durationText != null) {
            try {
                duration = Long.parseLong(durationText);
            } catch (NumberFormatException e) {
                // ignore
            }
        }

        String durationFormatted = "";
        if (duration > 0) {
            durationFormatted = DisplayUtils.formatDuration(duration);
        }
        durationView.setText(durationFormatted);
    }

    @Override
    public void loadArguments() {
        super.loadArguments();

        // Paired with the release in onDestroy().
        if (fileSource != null) {
            fileSource.acquire();
        }
    }

    /**
     * Each call opens a new stream on fileSource, and the caller must close it.
     */
    private InputStream openStream() throws FileSystemException {
        return fileSource.openInputStream(streamInfo, 0);
    }

    private void hideAllDetails() {
        hideView(detailsIconView);
        hideView(cameraView);
        hideView(detailView1);
        hideView(detailView2);
        hideView(detailView3);
        hideView(detailView4);
    }

    /**
     * Reads EXIF from a fresh stream. Any failure leaves exif null, and the three show methods
     * below treat a null exif as missing data. The stream is closed before they run.
     */
    private void showPhotoInfo(final Context context) {
        infoIconView.setImageResource(R.drawable.ic_photo);
        ExifInterface exif = null;
        InputStream is = null;
        try {
            is = openStream();
            // A null stream is turned into FileNotFoundException so it lands in the IOException
            // handler like other open failures.
            if (is == null) {
                throw new FileNotFoundException();
            }
            exif = new ExifInterface(is);
        } catch (FileSystemException e) {
            // ignore
        } catch (IOException e) {
            // ignore
        } catch (RuntimeException e) {
            // ignore
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        showExifDateTime(context, exif);
        showImageSize(exif);
        showCameraInfo(exif);
    }

    /**
     * Only the VIDEO category takes the video path. Every other category, including files that are
     * not images, goes through the EXIF path.
     */
    private void loadInfo() {
        final Context context = getContext();
        if (context == null) {
            // context is not link to this fragment lifecycle
            return;
        }

        fileNameView.setText(fileInfo.getName());
        filePathView.setText(fileInfo.getPath());
        fileSizeView.setText(fileInfo.getSizeText(true));

        if (fileInfo.getCategory() == FileCategory.VIDEO) {
            showVideoMetadata(context);
        } else {
            showPhotoInfo(context);
        }
    }

    /**
     * Runs in three stages. MediaMetadataRetriever supplies the date, duration and dimension
     * strings. When AppSettings enables it, MediaExtractor supplies codec names, and if it finds
     * none, the ExoPlayer path is started. The results are then written to the views.
     */
    private void showVideoMetadata(Context context) {
        infoIconView.setImageResource(R.drawable.ic_video);
        MediaMetadataRetriever mmr = null;
        MediaExtractor mext = null;
        String videoCodec = null;
        String audioCodec = null;
        String dateTime = null;
        String durationText = null;
        String widthText = null;
        String heightText = null;
        ParcelFileDescriptor pfd = null;

        try {
            mmr = new MediaMetadataRetriever();
            // An openable special entry is read through a file descriptor and a virtual entry
            // through its URI. Any other entry is reported through releaseFail, and execution
            // still continues to the extract calls.
            if (FileUtils.isSpecialEntry(fileInfo)
                    && ((CachedFileEntry) fileInfo).isOpenable()) {
                pfd = ((CachedFileEntry) fileInfo).openDescriptor();
                mmr.setDataSource(pfd.getFileDescriptor());
            } else if (FileUtils.isVirtualEntry(fileInfo)) {
                mmr.setDataSource(fileInfo.getUri());
            } else {
                AssertHelper.releaseFail("Invalid file info : " + fileInfo.getLocation().getName());
            }

            dateTime = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            durationText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            widthText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            heightText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (FileSystemException e) {
            e.printStackTrace();
        } finally {
            // The retriever holds native resources. Its release can throw IOException on newer
            // platform levels, so both exception types are swallowed.
            if (mmr != null) {
                try {
                    mmr.release();
                } catch (RuntimeException | IOException ignore) {
                }
            }
            // The descriptor is closed only after the retriever that reads from it has been
            // released.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        if (AppSettings.isMediaExtractorEnabled()) {
            // Reset so the finally block below closes only a descriptor opened in this stage; the
            // first one is already closed.
            pfd = null;
            // try to read media extractor information
            try {
                mext = new MediaExtractor();
                if (FileUtils.isSpecialEntry(fileInfo)
                        && ((CachedFileEntry) fileInfo).isOpenable()) {
                    pfd = ((CachedFileEntry) fileInfo).openDescriptor();
                    mext.setDataSource(pfd.getFileDescriptor());
                } else if (FileUtils.isVirtualEntry(fileInfo)) {
                    mext.setDataSource(fileInfo.getUri());
                } else {
                    AssertHelper.releaseFail("Invalid file info 2 : " + fileInfo.getLocation().getName());
                }

                // The MIME prefix sorts each track into video or audio. A later track with a known
                // codec name overwrites an earlier one, so with two audio tracks the last named
                // one wins.
                int trackCount = mext.getTrackCount();
                for (int i = 0; i < trackCount; i++) {
                    MediaFormat format = mext.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime == null) {
                        continue;
                    }
                    String codec = CodecManager.getCodecName(mime);
                    if (mime.startsWith("video")) {
                        if (!TextUtils.isEmpty(codec)) {
                            videoCodec = codec;
                        }
                    } else if (mime.startsWith("audio")) {
                        if (!TextUtils.isEmpty(codec)) {
                            audioCodec = codec;
                        }
                    }
                }
            } catch (FileSystemException e) {
                LOG.severe("MediaExtractor failed to retrieve information");
                e.printStackTrace();
            } catch (IOException e) {
                LOG.severe("MediaExtractor failed to retrieve information");
                e.printStackTrace();
            } catch (RuntimeException e) {
                LOG.severe("MediaExtractor failed to retrieve information");
                e.printStackTrace();
            } finally {
                if (mext != null) {
                    try {
                        mext.release();
                    } catch (RuntimeException e) {
                        // ignore
                    }
                }
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }

            // Runs only when the extractor is enabled and found no codec. Its results come back
            // through callbacks, which can run after the three calls below have filled the views,
            // and then replace their values.
            if (videoCodec == null && audioCodec == null) {
                // MediaFormat data is empty, try ExoPlayer
                loadExoPlayerInfo(context);
            }
        }

        // The date falls back to last-modified when the string is null or unparsable. The size and
        // duration rows stay blank for missing values.
        showDateFromString(context, dateTime);
        showVideoSize(durationText, widthText, heightText);
        showVideoInfo(videoCodec, audioCodec);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fileSource != null) {
            fileSource.release();
        }
    }

    /**
     * Only stores references. Nothing is copied or validated here.
     */
    private void setFileInfo(FileSource fileSource, FileItem streamInfo, FileItem fileInfo) {
        this.fileSource = fileSource;
        this.streamInfo = streamInfo;
        this.fileInfo = fileInfo;
    }

    private void showAllDetails() {
        showView(detailsIconView);
        showView(cameraView);
        showView(detailView1);
        showView(detailView2);
        showView(detailView3);
        showView(detailView4);
    }

    /**
     * Visibility is set through the layout height rather than setVisibility, and WRAP_CONTENT
     * restores the natural height. The cast requires margin-type layout params from the parent.
     */
    private void showView(View v) {
        ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * A height of zero collapses the view while it stays in the layout.
     */
    private void hideView(View v) {
        ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).height = 0;
    }

    /**
     * Builds a progressive source from the entry's content URI and prepares it with a single
     * period. When the period is prepared, it scans every format for codec names and video
     * dimensions, releases the period and source, and updates the views. Only special entries are
     * accepted; others are reported and skipped.
     */
    private void loadExoPlayerInfo(final Context context) {
        try {
            if (!FileUtils.isSpecialEntry(fileInfo)) {
                AssertHelper.releaseFail("Invalid file info 2 : " + fileInfo.getLocation().getName());
                return;
            }
            Uri uri = FileIntents.resolveContentUri(fileInfo);
            DefaultDataSourceFactory dataSourceFactory =
                    new DefaultDataSourceFactory(context, "FileManager");
            ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

            // Filled by onSourceInfoRefreshed and read in onPrepared for the duration. If no
            // timeline has arrived by then, it keeps its initial fields.
            Timeline.Period period =
                    new Timeline.Period();

            MediaSource.MediaSourceCaller manifestListener = new MediaSource.MediaSourceCaller() {

                @Override
                public void onSourceInfoRefreshed(MediaSource mediaSource, Timeline timeline) {

                    // Get the duration information
                    if(timeline != null && timeline.getPeriodCount() > 0) {
                        timeline.getPeriod(0, period);
                    }
                }

            };
            // The source must be prepared before createPeriod is called on it.
            videoSource.prepareSource(manifestListener, new DefaultBandwidthMeter.Builder(context).build());

            // Period id 0 matches the single period of a progressive source. The allocator uses 64
            // * 1024 = 65536-byte segments, and loading starts at position 0.
            videoSource.createPeriod(new MediaSource.MediaPeriodId(Integer.valueOf(0)), new DefaultAllocator(true, 64 * 1024), 0L)
                    .prepare(new MediaPeriod.Callback() {
                        @Override
                        public void onPrepared(MediaPeriod mediaPeriod) {
                            try {
                                TrackGroupArray groups = mediaPeriod.getTrackGroups();
                                String videoFormat = null;
                                String audioFormat = null;
                                String videoWidthText = null;
                                String videoHeightText = null;
                                for (int i = 0; i < groups.length; i++) {
                                    TrackGroup group = groups.get(i);
                                    for (int j = 0; j < group.length; j++) {
                                        Format format = group.getFormat(j);
                                        String containerMimeType = format.containerMimeType;
                                        String mime = format.sampleMimeType;
                                        String codec;
                                        if (mime != null) {
                                            codec = CodecManager.getCodecName(mime);
                                            if (mime.startsWith("video")) {
                                                if (!TextUtils.isEmpty(codec)) {
                                                    videoFormat = codec;
                                                    // Dimensions come only from a video format whose
                                                    // codec name is known and whose sizes are positive.
                                                    // With several such tracks, the last one wins.
                                                    if (format.width > 0 && format.height > 0) {
                                                        videoWidthText = String.valueOf(format.width);
                                                        videoHeightText = String.valueOf(format.height);
                                                    }
                                                }
                                            } else if (mime.startsWith("audio")) {
                                                if (!TextUtils.isEmpty(codec)) {
                                                    audioFormat = codec;
                                                }
                                            }
                                        }
                                        LOG.fine("container:" + containerMimeType + ",sample:" + mime + "," + format.bitrate + "," + format.sampleRate + ","+ format.frameRate);
                                    }
                                }

                                // The period is released before the source it came from, and both
                                // are released before the views are touched.
                                videoSource.releasePeriod(mediaPeriod);
                                videoSource.releaseSource(manifestListener);

                                showVideoInfo(videoFormat, audioFormat);

                                // durationUs is in microseconds. C.usToMs divides by 1000, so
                                // 12500000 becomes 12500 ms. The size row is rewritten only when a
                                // duration and both dimensions are known.
                                long duration = period.durationUs;
                                if (duration != 0L &&
                                        videoWidthText != null && videoHeightText != null) {
                                    String durationText = String.valueOf(C.usToMs(duration));
                                    showVideoSize(durationText, videoWidthText, videoHeightText);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onContinueLoadingRequested(MediaPeriod mediaPeriod) {

                        }
                    }, 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setupContent() {
        loadInfo();
    }

    @Override
    public Dialog createDialog() {
        // Uses the fragment's theme. The show listener below expands the sheet once it exists,
        // because the behavior can only be looked up after the dialog's views are created.
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext(), getTheme());
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                try {
                    // design_bottom_sheet is the Material library's id for the sheet container.
                    View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                    if (bottomSheet != null) {
                        // BottomSheetBehavior.from throws IllegalArgumentException when the view's
                        // layout params carry no BottomSheetBehavior. That case goes to the
                        // handler below.
                        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                        // BottomSheetBehavior.STATE_EXPANDED opens the sheet at full
                        // height instead of peeking.
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                } catch (IllegalArgumentException e) {
                    // The sheet stays in its default state. The report records the fragment root's
                    // parent id and class name when a parent exists.
                    AssertHelper.fail("cannot expand bottom sheet");
                    String viewInfo = "";
                    if (getView() != null && getView().getParent() != null) {
                        View v = (View) getView().getParent();
                        viewInfo = v.getId() + "," + v.getClass().getSimpleName();
                    }
                    ErrorReport report = Reporter.newReport();
                    report.setMessage("BottomSheetBehavior expand");
                    report.setException(e);
                    report.setDetail(viewInfo);
                    report.send();
                }
            }
        });
        return dialog;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so the caller adds the view. Every view field that loadInfo uses
        // is bound here.
        View view = inflater.inflate(R.layout.fragment_exif_info, container, false);
        detailView1 = (TextView) view.findViewById(R.id.detail_1);
        detailView2 = (TextView) view.findViewById(R.id.detail_2);
        detailView3 = (TextView) view.findViewById(R.id.detail_3);
        detailView4 = (TextView) view.findViewById(R.id.detail_4);
        imageSizeView = (TextView) view.findViewById(R.id.image_size);
        durationView = (TextView) view.findViewById(R.id.duration);
        cameraView = (TextView) view.findViewById(R.id.exif_camera);
        dateTimeView = (TextView) view.findViewById(R.id.exif_datetime);
        fileNameView = view.findViewById(R.id.file_name);
        fileSizeView = view.findViewById(R.id.file_size);
        filePathView = view.findViewById(R.id.file_path);
        infoIconView = view.findViewById(R.id.info_icon);
        detailsIconView = view.findViewById(R.id.details_icon);
        return view;
    }

    /**
     * Returns milliseconds since the epoch, read in the device default zone because the EXIF value
     * carries none. It returns -1 when the tag is missing, has no digit from 1 to 9, or fails to
     * parse. exif must not be null.
     */
    public long parseExifDate(ExifInterface exif) {
        long time = -1;
        String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
        if (dateTime != null && DIGIT_PATTERN.matcher(dateTime).matches()) {
            try {
                String dateFormatId = EXIF_DATE_FORMAT.getTimeZone().getID();
                TimeZone defaultZone = TimeZone.getDefault();
                if (dateFormatId != null && !dateFormatId.equals(defaultZone.getID())) {
                    EXIF_DATE_FORMAT.setTimeZone(defaultZone);
                }
                time = EXIF_DATE_FORMAT.parse(dateTime).getTime();
            } catch (ParseException e) {
                // ignore
            }
        }
        return time;
    }
}
