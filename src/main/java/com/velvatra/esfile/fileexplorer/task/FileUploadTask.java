/*
 * Copies a local file from one file source to a destination source as a single-file operation,
 * then bumps the local file's modification time. onLaunch sets up progress and starts a background
 * TouchTask, whose result either concludes the operation or, on one handled error, opens a retry
 * dialog that can start a new TouchTask. Both sources are acquired in the constructor and released
 * in onComplete, and the outcome goes out through notifyResult and an analytics event.
 */
package com.velvatra.esfile.fileexplorer.task;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.dialog.RetryDialogFragment;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUploadTask extends FileOperation {

	private FileSource source;
	private File file;
	private FileSource destination;
	private FileItem target;

	public FileUploadTask(Command.Callback callback, FileSource s, File file, FileSource d, FileItem target) {
		super(callback);
		source = s;
		this.file = file;
		destination = d;
		this.target = target;
		// Each acquire here pairs with a release in onComplete.
		source.acquire();
		destination.acquire();
		addItem(source.getStorageLocation());
		addItem(destination.getStorageLocation());
	}

	/**
	 * Latest background run, kept so onAbort can cancel it; replaced on each retry.
	 */
	private TouchTask touchTask;

	private void confirmTouch() {
		RetryDialogFragment fragment = RetryDialogFragment.newInstance(file.getName());
		fragment.setCallback(new RetryDialogFragment.ResultListener() {
			@Override
			public void onResult(boolean retry) {
				// Retry starts a fresh TouchTask; declining records one failure and concludes,
				// which gives FAILURE.
				if (retry) {
					touchTask = new TouchTask();
					touchTask.execute();
				} else {
					getProgress().addResult(OperationStats.Result.FAILURE, 1);
					conclude();
				}
			}
		});
		getCommandService().showDialog(this, fragment);
	}

	@Override
	protected void onAbort() {
		// A cancelled running TouchTask calls notifyResult from its onCancelled, so the result is
		// notified here only when no task was running, giving one notification either way.
		boolean handledByTask = false;
		if (isRunning(touchTask)) {
			touchTask.cancel();
			handledByTask = true;
		}
		setResult(Command.Outcome.CANCELLED);
		cancel();
		if (!handledByTask) {
			notifyResult();
		}
	}

	@Override
	protected void onConclude() {
		// Total files is set to 1 in onLaunch, so one SUCCESS result gives SUCCESS. Anything else,
		// including a recorded FAILURE, gives FAILURE.
		if (getProgress().getTotalFiles() == getProgress().getSuccessCount()) {
			setResult(Command.Outcome.SUCCESS);
		} else {
			setResult(Command.Outcome.FAILURE);
		}
		finish();
		notifyResult();
	}

	@Override
	public void onLaunch() {
		super.prepare();
		getProgress().setTotalBytes(file.length());
		getProgress().setTotalFiles(1);
		// Reports the whole file length as a tick before the copy begins.
		getProgress().onTick(file.length());
		super.start();
		touchTask = new TouchTask();
		touchTask.execute();
	}

	private class TouchTask extends BackgroundTask<Void, Void, Integer> {
		public TouchTask() {
			super(TaskPriority.NORMAL);
		}

		@Override
		protected void onCancelled(Integer result) {
			notifyResult();
		}

		@Override
		protected Integer doInBackground(Void... args) {
			try {
				FileItem srcItem = source.getFile(file.getAbsolutePath());
				source.copyFile(srcItem, destination, target, false, false, this, FileUploadTask.this.new ProgressListener());
				long nowMillis = System.currentTimeMillis();
				// Rounds up to a whole second and adds one more: at now 12345678 ms the remainder
				// is 678 and the new time is 12347000.
				long remainder = nowMillis % 1000;
				long timeMillis = nowMillis + 2000 - remainder;
				file.setLastModified(timeMillis);
				long error = file.lastModified();
				// If the file does not read back that exact time, it waits until just past it
				// (1372 ms in the example), then grows and shrinks the file by one byte and syncs,
				// so the contents are rewritten and the time changes.
				if (timeMillis != error) {
					// Failed to set exact timestamp
					try {
						Thread.sleep(2000 - remainder + 50);
					} catch (InterruptedException e) {
					}
					// Touching silently fails, force modify file contents
					RandomAccessFile fr = null;
					try {
						fr = new RandomAccessFile(file, "rw");
						long previousLength = fr.length();
						fr.setLength(previousLength + 1);
						fr.setLength(previousLength);
						FileDescriptor fd = fr.getFD();
						fd.sync();
					} catch (IOException e) {
					} finally {
						if (fr != null) {
							try {
								fr.close();
							} catch (IOException e) {
							}
						}
					}
				}
				getProgress().addResult(OperationStats.Result.SUCCESS, 1);
				notifyProgress(true);
				return 0;
			} catch (FileSystemException error) {
				// Only a handleException result of 50 asks for a retry: done bytes reset to zero
				// and 11 goes to onPostExecute; any other result falls through to one recorded
				// failure.
				if (handleException(error) == 50) {
					getProgress().setDoneBytes(0);
					return 11;
				}
			} catch (UnknownFailureException e) {
			}
			getProgress().addResult(OperationStats.Result.FAILURE, 1);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only 11 asks to retry. Every other result goes to conclude.
			if (result == 11) {
				confirmTouch();
			} else {
				conclude();
			}
		}
	}

	@Override
	public void onBeforeResult() {
		String resultString = Analytics.AnalyticsUtil.getResultName(getResult());
		Analytics.EventBuilder event = Analytics.getInstance()
				.newEvent("command", "file_update");
		event.addParam("result", resultString);
		// Sends the destination location name along with the result.
		event.addParam("loc", destination.getLocation().getName());
		event.send();
	}

	@Override
	public void onComplete() {
		source.release();
		destination.release();
	}

	@Override
	public String getTitle() {
		return getTargetDisplay();
	}

	@Override
	public String getSummary() {
		return getContext().getString(R.string.dialog_title_upload_file);
	}

	@Override
	public String getSourceName() {
		// Results other than these three give null.
		switch (getResult()) {
			case SUCCESS:
				return getContext().getResources().getString(R.string.msg_upload_complete);
			case FAILURE:
				return getContext().getResources().getString(R.string.msg_upload_failed);
			case CANCELLED:
				return getContext().getResources().getString(R.string.cancelled);
		}
		return null;
	}

	@Override
	protected String getTargetName() {
		switch (getResult()) {
			// Only a failed upload shows error text; other outcomes give an empty string.
			case FAILURE:
				return getErrorText(false);
		}
		return "";
	}

	@Override
	public String getSourcePath() {
		if (file == null) {
			return "";
		} else {
			return file.getAbsolutePath();
		}
	}

	@Override
	public String getTargetPath() {
		if (target == null) {
			return "";
		} else {
			return target.getPath();
		}
	}

	@Override
	public int getOperationType() {
		return 5;
	}
}
