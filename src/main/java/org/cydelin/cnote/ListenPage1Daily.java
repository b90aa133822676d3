/*
 * Shows the daily listening list of chapter audio, grouped under day headers, and lets the user
 * mark days done, play chapters already in the play list, or download missing ones. Tapping a
 * header toggles that day's completion. Tapping a row either hands the song to the player service
 * or opens a confirm toast. Confirming starts a Download task that fetches the MP3 and writes it
 * to a file while driving a progress clock, then adds it to the play list. The static hmView and
 * hmToast maps are keyed by list position and shared by onItemClick, onClickDownload and
 * Download.onPostExecute, which clears both entries when a download ends.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxClockView;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;
import org.cydelin.share.SuperCardToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 每日聆聽列表頁面
 */
public class ListenPage1Daily extends ListenPageBaseView implements
		ListenPageBaseInferface, View.OnClickListener,
		StickyListHeadersListView.OnHeaderClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = "ListenPage1Daily";
	/**
	 * Held as ListenActivity, not just Activity, so onItemClick can reach its player service.
	 */
	private ListenActivity mListenActivity;
	/**
	 * Its mDownloadList holds the positions being downloaded, which count against the license
	 * limit together with the play list.
	 */
	private ListenPageDailyAdapter dAdapter;
	private StickyListHeadersListView dListView;

	/**
	 * initEbcv - 每次打開選書對話框, 會Loading上次選的 _ebcv， 如果沒有換書的動作，就不做捲動的事
	 */
	private final MyEBCV initEbcv = new MyEBCV();

	/**
	 * 列出download要求的Table
	 */
	private static final HashMap<Integer, ViewGroup> hmView = new HashMap<Integer, ViewGroup>();
	/**
	 * The confirm toast for each position. It is stored together with the hmView entry in
	 * onItemClick, so onClickDownload can dismiss it. Both maps are static, so they outlive any
	 * single page instance.
	 */
	private static final HashMap<Integer, SuperCardToast> hmToast = new HashMap<Integer, SuperCardToast>();
	/**
	 * Runs when the user confirms a download. The button's tag is parsed as the row position, and
	 * that position keys hmView to find the row's views.
	 */
	private final View.OnClickListener onClickDownload = new View.OnClickListener() {
		@Override
		public void onClick(View button) {
			if (button.getTag() == null) {
				Log.e(TAG, "Fatal error on button.getTag");
				return;
			}

			int pos;
			try {
				pos = Integer.parseInt(button.getTag().toString());
			} catch (Exception e) {
				Log.e(TAG, "Fatal error on get position");
				return;
			}

			ViewGroup mView = hmView.get(pos);
			if (mView == null) {
				Log.e(TAG, "Fatal error on get hashmap");
				return;
			}

			// PlayList + DownloadList 總數
			int allCount = ListenSongsProvider.getPlayList(mView.getContext())
					.size() + dAdapter.mDownloadList.size();

			// The row's download and play buttons. The play button is passed to Download so it can
			// be made visible after a successful download.
			View btnDownload = mView.findViewById(R.id.xmlRowDownload);
			View btnPlay = mView.findViewById(R.id.xmlRowPlay);

			// The download button is hidden at once. If no download starts, the
			// notifyDataSetChanged below lets the adapter redraw the row.
			btnDownload.setVisibility(View.INVISIBLE);
			// Asks the license about the total after this download. For example, 9 play-list files
			// plus 1 active download gives allCount 10, so 11 is checked.
			boolean flag = MyLicense.canDownloadMoreFiles(activity,
					allCount + 1);
			if (flag == false) {
				// 是否回收最久遠的一筆
				File mFile = ListenSongsProvider.getOldestPlayFile(activity);
				if (mFile != null && mFile.exists()) {
					if (mFile.delete()) {
						ListenSongsProvider.clearPlaying(activity);
						flag = true;

						// 從回收桶回來後, callback
						ListenPageBaseInferface iBaseView = ((ListenActivity) activity)
								.getPage(2);
						if (iBaseView != null) {
							iBaseView.onRefresh();
						}
					} else {
						AxToast.toast(AxToast.MsgType.ERROR, activity, "不能刪除檔案");
					}
				}
				dAdapter.notifyDataSetChanged();
			}

			if (flag == true) {
				AxClockView progress = (AxClockView) mView
						.findViewById(R.id.pin_progress_1);
				progress.setVisibility(View.VISIBLE);
				// The progress starts at 5 so the clock shows something before the first
				// publishProgress arrives.
				progress.setProgress(5);

				// The position is added before execute, so a tap on this row finds it waiting
				// instead of offering the download again. Download.onPostExecute removes it.
				dAdapter.mDownloadList.add(pos);
				new Download(activity, pos, progress, btnPlay, dAdapter)
						.execute();
			}

			// The toast is always present here, because onItemClick stores it together with the
			// hmView entry found above.
			hmToast.get(pos).dismiss();
		}
	};

	/**
	 * Builds the page view right away and stores it in the base class's layout field.
	 */
	public ListenPage1Daily(ListenActivity parent, View rootView) {
		super(parent, rootView);
		mListenActivity = parent;
		layout = doPageDaily(rootView);
	}

	/**
	 * Inflates with no parent. The sticky list is set up first, so dListView exists before its
	 * listener is attached below.
	 */
	private ViewGroup doPageDaily(View rootView) {
		ViewGroup thisView = (ViewGroup) LayoutInflater.from(
				rootView.getContext()).inflate(
				R.layout.listen_page1_daily_view, null);

		doPageDailySticky(thisView);

		thisView.findViewById(R.id.xmlDailyMore).setOnClickListener(this);
		thisView.findViewById(R.id.xmlDailyLastListen)
				.setOnClickListener(this);
		thisView.findViewById(R.id.xmlDailyBook).setOnClickListener(this);
		thisView.findViewById(R.id.xmlDailyChapter).setOnClickListener(this);
		dListView.setOnItemClickListener(this);

		return thisView;
	}

	private void doPageDailySticky(View thisView) {
		dAdapter = new ListenPageDailyAdapter(activity);

		dListView = (StickyListHeadersListView) thisView
				.findViewById(R.id.xmlListenListView);
		dListView.setOnItemClickListener(this);
		dListView.setOnHeaderClickListener(this);

		dListView.setEmptyView(thisView.findViewById(R.id.empty));
		dListView.setDrawingListUnderStickyHeader(true);
		dListView.setAreHeadersSticky(false); // Header 不固定在上面

		// Side padding is 4dp on API 22 and above and 12dp below.
		int dp = AxTools.dp2px(Build.VERSION.SDK_INT >= 22 ? 4.0F : 12.0F);
		dListView.setPadding(dp, 0, dp, 0);
		dListView.setAdapter(dAdapter);
		MyTheme.setListView(dListView.getWrappedList(), true);
		dListView.setFastScrollTouchByWidth(true, 48, null);
	}

	// 回到最後Listen位置
	private void gotoLastListen() {
		try {
			int index = ListenSongsProvider.getLargestIndex();
			dListView.setSelection(index);
			AxToast.toast(AxToast.MsgType.INFO, activity,
					R.string.ListenLastPosition);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Created on the first menu click and reused after that. It is given initEbcv, so it opens on
	 * the last chosen book and chapter.
	 */
	private MyDialogForListen dialog = null;
	private final MyDialogForActivity.Callback callback = new MyDialogForActivity.Callback() {
		@Override
		public void onFinish(MyDialogForActivity.TabType clickTabtype,
				MyEBCV clickEBCV, int clickChapterSize, int verseSize,
				MyDialogForActivity activity) {
			// Choosing the same book and chapter again does not scroll. Otherwise the choice is
			// copied into initEbcv for the next comparison.
			if (MyEBCV.compareEBCV(initEbcv, clickEBCV)) {
				return;
			}
			MyEBCV.copyEBCV(clickEBCV, initEbcv);

			// A result of -1 means no audio entry exists for that book and chapter.
			int pos = ListenSongsProvider.getMp3index(ListenPage1Daily.this.activity,
					clickEBCV.bookNbr, clickEBCV.chapterNbr);
			if (pos == -1) {
				AxToast.toast(AxToast.MsgType.ERROR, ListenPage1Daily.this.activity,
						R.string.MsgWrongEBCV);
			} else {
				dListView.setSelectionFromTop(pos, 0);
			}
		}

		// Pressing the button of the tab already showing closes the dialog. Pressing another menu
		// button switches tabs, and pressing any other view closes the dialog.
		@Override
		public boolean onMenuClick(View button, MyEBCV _ebcv,
				MyDialogForActivity.TabType tabType) {
			MyDialogForActivity.TabType tabType2 = MyDialogForActivity.TabType.NONE;
			if (button.getId() == R.id.xmlDailyBook) {
				tabType2 = MyDialogForActivity.TabType.BOOK;
			} else if (button.getId() == R.id.xmlDailyChapter) {
				tabType2 = MyDialogForActivity.TabType.CHAPTER;
			} else if (button.getId() == R.id.xmlDailyMore) {
				tabType2 = MyDialogForActivity.TabType.MORE;
			} else {
				dialog.onFinish();
			}
			if (tabType2 != MyDialogForActivity.TabType.NONE) {
				if (tabType == tabType2) {
					dialog.onFinish();
				} else {
					dialog.showTab(tabType2, null);
				}
			}
			return true;
		}

		// Selections are accepted without any action here. Scrolling happens only in onFinish.
		@Override
		public boolean onSelect(MyDialogForActivity.TabType tabType,
				MyEBCV _ebcv, int chapterNbr, int verseSize) {
			return true;
		}
	};

	// 選單 ClickListener
	@Override
	public void onClick(View button) {
		// Only the last-listen button skips the dialog. The other buttons open it on a matching
		// tab.
		if (button.getId() == R.id.xmlDailyLastListen) { // 回到最後Listen點
			gotoLastListen();
		} else {
			if (dialog == null) {
				dialog = new MyDialogForListen(activity, callback,
						R.layout.listen_daily_view_footer_menu,
						MyDialogForActivity.TabStyle.NO_VERSE, initEbcv);
			}
			switch (button.getId()) {
			case R.id.xmlDailyBook:
				dialog.showTab(MyDialogForActivity.TabType.BOOK, null);
				break;
			case R.id.xmlDailyChapter:
				dialog.showTab(MyDialogForActivity.TabType.CHAPTER, null);
				break;
			case R.id.xmlDailyMore:
				dialog.showTab(MyDialogForActivity.TabType.MORE, null);
				break;
			default:
				dialog.onFinish();
			}
		}
	}

	/**
	 * 換日的Header
	 */
	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header,
			int itemPosition, long headerId, boolean currentlySticky) {
		// Toggles the completion of the day at itemPosition. A result of -1 from getOkListIndex
		// means the day is not yet done, so it is added, the date of the latest completion is
		// shown, and a completed toast is built from the header text. Otherwise the mark and date
		// are removed.
		final TextView mView = (TextView) header.findViewById(R.id.text1);
		final ImageView imgTick = (ImageView) header
				.findViewById(R.id.xmlRowTick);
		final TextView tiDate = (TextView) header
				.findViewById(R.id.xmlListenDate);
		imgTick.setVisibility(View.VISIBLE);

		if (ListenSongsProvider.getOkListIndex(itemPosition) == -1) {
			ListenSongsProvider.addAndSetOkList(itemPosition);
			imgTick.setImageBitmap(dAdapter.mTickDisableBitmap);
			// 最新完成日期
			tiDate.setVisibility(View.VISIBLE);
			tiDate.setText(ListenSongsProvider
					.getOkDate(ListenSongsProvider.getLargestIndex()));

			String result = MyApp.getStr(R.string.ListenCompleted);
			AxToast.toast(AxToast.MsgType.ENABLE, activity,
					String.format(result, mView.getText()));
		} else {
			ListenSongsProvider.removeAndSetOkList(itemPosition);
			imgTick.setImageBitmap(dAdapter.mTickEnableBitmap);
			tiDate.setVisibility(View.GONE);

			AxToast.toast(AxToast.MsgType.DISABLE, activity,
					R.string.ListenInCompleted);
		}

		// Redraws rows so other headers pick up the changed completion state.
		dAdapter.notifyDataSetChanged();
	}

	/**
	 * DialogX提示下載單曲
	 * 
	 * 如果已經playList 直接播放(觸發Event） 如果沒有下載過 自動DialogX提示下載
	 * */
	@Override
	public void onItemClick(AdapterView<?> parent, View mView, final int pos,
			long id) {
		// adtPos is -1 unless the row is downloading, and plyPos is -1 unless it is in the play
		// list. Only a play-list row plays. A downloading row ignores the tap.
		int adtPos = dAdapter.getDownloadIndex(pos);
		int plyPos = ListenSongsProvider.getPlayListIndex(pos);
		// 播放 or 等待下載
		if (adtPos != -1 || plyPos != -1) {
			if (plyPos != -1) {
				// 播放列表中 才可播放. for播放
				((ListenActivity) activity).setPageSelected(1);
				// Switches to page 1 and passes the play-list index to the service as "songIndex".
				// If the service is not bound, only the page changes.
				if (mListenActivity.service != null) {
					Intent mp3intent = new Intent(activity,
							ListenPlayerService.class);
					mp3intent.putExtra("songIndex", plyPos);
					mListenActivity.service.onHandleWork(mp3intent);
				}
			}
		} else {
			// The hmView key blocks a second confirm toast for the same row. For example, tapping
			// row 7 twice shows one toast. The dismiss listener removes the key so the row can be
			// offered again.
			if (!hmView.containsKey(pos)) {
				ListenSongsProvider.MP3info mp3info = ListenSongsProvider.getMp3List(activity).get(
						pos);
				String msg = "下載 [" + mp3info.bookName + "] " + mp3info.chapterNbr
						+ " 章語音?";
				hmView.put(pos, (ViewGroup) mView);
				SuperCardToast result = AxToast.msgBox(activity, msg,
						onClickDownload, new SuperCardToast.OnDismissListener() {
							@Override
							public void onDismiss(final SuperCardToast superCardToast) {
								hmView.remove(pos);
							}
						}, pos);
				hmToast.put(pos, result);
			}
		}
	}

	@Override
	public void onRefresh() {
		// The adapter may still be null here, so the refresh only runs once it exists.
		AxDebug.debug(this);
		if (dAdapter != null) {
			dAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Static and holding only weak references, so it keeps no page, activity or view alive. Each
	 * get() may return null by the time a callback runs.
	 */
	private static class Download extends AsyncTask<String, String, Boolean> {
		/**
		 * The growth step for the in-memory buffer used when the reply has no length.
		 */
		private static final int READ_SIZE = 16 * 1024;
		/**
		 * Text searched for in short replies to detect an over-quota response.
		 */
		private static final String mResponseStr = "Google 雲端硬碟 - 超出限額";
		private final int position;
		private final WeakReference<Activity> activity;
		private final WeakReference<View> frView;
		private final WeakReference<View> toView;
		private final WeakReference<ListenPageDailyAdapter> adapter;
		private ListenSongsProvider.MP3info mp3info;
		private String bookAndChapter;
		/**
		 * Set in doRead on the background thread and read in onPostExecute to choose the failure
		 * message.
		 */
		private boolean overLimit = false;

		public Download(final Activity activity, int position,
				View frView, View toView, ListenPageDailyAdapter adapter) {
			this.position = position;
			this.activity = new WeakReference<Activity>(activity);
			this.frView = new WeakReference<View>(frView);
			this.toView = new WeakReference<View>(toView);
			this.adapter = new WeakReference<ListenPageDailyAdapter>(adapter);
		}

		@Override
		protected void onPreExecute() {
			if (activity.get() == null || adapter.get() == null) {
				return;
			}
			// mp3info supplies the file name for the URL and the target file path used by the
			// background work.
			mp3info = ListenSongsProvider.getMp3List(activity.get())
					.get(position);
			bookAndChapter = "[" + mp3info.bookName + "] " + mp3info.chapterNbr
					+ " 章語音";
			AxToast.toast(AxToast.MsgType.PROGRESS, activity.get(), "開始下載:"
					+ bookAndChapter);
		}

		@Override
		protected Boolean doInBackground(String... f_url) {
			final String url = "http://mp3host.example/MyBibleMap/_mp3/" + mp3info.fileName + ".mp3";
			boolean flag = false;
			try {
				AxDebug.info(activity, "DownloadURL:" + url);
				@SuppressWarnings("unused")
				URL mp3url = new URL(url);

				HttpURLConnection c;
				// buildConnection already sends the request. Null means it threw, and it is tried
				// one more time before giving up.
				c = buildConnection(url);
				if (c == null) {
					if ((c = buildConnection(url)) == null) {
						return false;
					}
				}
				// A 403 reply gets exactly one retry on a fresh connection.
				if (c.getResponseCode() == 403) {
					// 第一次code 403 重試一次
					c.disconnect();
					c = buildConnection(url);
					if (c == null) {
						return false;
					}
				}
				// Only a 200 reply is read. Any other code disconnects and reports failure.
				if (c.getResponseCode() == 200) {
					flag = doRead(c);
					if (flag == true) {
						return true;
					} else {
						return false;
					}
				}

				c.disconnect();
				return false;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return flag;
		}

		/**
		 * 在上面的 doInBackground 開始 onProgressUpdate() from publishProgress()
		 * Running on the UI thread after publishProgress(Progress...) is invoked.
		 */
		@Override
		protected void onProgressUpdate(final String... progress) {
			// Progress strings have the form "#n". For example, "#42" splits into "" and "42", so
			// the clock shows 42. An empty string resets the clock to 0 out of 100.
			super.onProgressUpdate(progress);
			final AxClockView mView = (AxClockView) frView.get();
			if (mView == null) {
				return;
			}
			if (progress[0].equals("")) {
				// 第一次接進來時 重起倒數秒
				mView.setVisibility(View.VISIBLE);
				mView.setMax(100);
				mView.setProgress(0);
			} else {
				// 進度設定，取 # 後的數字
				String[] num = progress[0].split("#");
				mView.setProgress(Integer.parseInt(num[1]));
			}
		}

		/**
		 * 背景動作,完成均執行
		 */
		@Override
		protected void onPostExecute(final Boolean result) {
			// Runs on the UI thread whether or not the download succeeded. It hides the progress
			// clock and shows the play button only on success.
			Log.i(TAG, "Finished");
			if (frView.get() != null) {
				frView.get().setVisibility(View.INVISIBLE);
			}
			if (toView.get() != null && result) {
				toView.get().setVisibility(View.VISIBLE);
			}
			if (result) {
				// A successful download joins the play list, so a later tap on the row plays it.
				ListenSongsProvider.addPlayList(activity.get(), position);
			}
			// 下載完成 callback
			if (activity.get() != null) {
				final ListenActivity mActivity = ((ListenActivity) activity.get());

				if (mActivity != null) {
					ListenPageBaseInferface iFavorite = mActivity.getPage(2);
					if (iFavorite != null) {
						iFavorite.onRefresh();
					}
				}

				if (result) {
					// Tracks success as "OK_" plus the book number and failure as "XX_" plus the
					// book number.
					AxDebug.trackClick("OK_" + String.valueOf(mp3info.bookNbr),
							"L");
					AxToast.toast(AxToast.MsgType.INFO, activity.get(),
							"下載完成:" + bookAndChapter);
				} else {
					AxDebug.trackClick("XX_" + String.valueOf(mp3info.bookNbr),
							"L");
					if (overLimit == true) {
						AxToast.toast(AxToast.MsgType.ERROR, activity.get(), "下載失敗:" + bookAndChapter
								+ "(Google 雲端硬碟 - 超出限額)");
					} else {
						AxToast.toast(AxToast.MsgType.ERROR, activity.get(), "下載失敗:" + bookAndChapter);
					}
				}
			}

			if (adapter.get() != null) {
				// getDownloadIndex returns the entry's index within mDownloadList, so remove takes
				// an index and not the position value.
				int pos = adapter.get().getDownloadIndex(position);
				if (pos != -1) {
					adapter.get().mDownloadList.remove(pos);
				}
				adapter.get().notifyDataSetChanged();
			}
			// Both map entries are cleared on every outcome, so the row can be offered for
			// download again.
			hmView.remove(position);
			hmToast.remove(position);
		}

		/**
		 * Asks for identity encoding so the content length counts the file's own bytes. A non-200
		 * code is only logged, and the connection is still returned so the caller can check the
		 * code.
		 */
		private HttpURLConnection buildConnection(final String url) {
			try {
				HttpURLConnection connection = (HttpURLConnection) (new URL(
						url)).openConnection();
				// close GZIP request
				connection.setRequestProperty("Accept-Encoding", "identity");
				connection.setRequestMethod("GET");
				int idx = connection.getResponseCode();
				if (idx != HttpURLConnection.HTTP_OK) {
					AxDebug.error(this,
							"Connection error (" + idx + ") url=" + url);
				}
				return connection;
			} catch (Exception err) {
				AxDebug.error(this, "Connection error=" + err.getMessage());
			}
			return null;
		}

		/**
		 * The connection has already been opened by buildConnection. A known length below 10 KB is
		 * rejected before any file is written; for example, 8000 returns false. Because a length
		 * of 0 is rejected here too, only an unknown negative length reaches the buffered branch.
		 */
		private boolean doRead(final HttpURLConnection c) {
			try {
				InputStream in = null;
				OutputStream out = null;
				boolean flag = true;
				try {
					final byte data[] = new byte[1024];
					final long full;
					c.connect();

					if ((full = c.getContentLength()) >= 0 && full < 10 * 1024) {
						return false;
					}

					in = c.getInputStream();
					out = new FileOutputStream(mp3info.getFilePath());
					int total = 0;
					// With no length, the whole reply is read into memory. count is the free space
					// left in data2. When it reaches 0, the buffer grows by READ_SIZE: after 16384
					// bytes it becomes 32768, and reading continues at offset total. Progress
					// rises by 2 per read and is capped at 90.
					if (full <= 0) {
						byte data2[] = new byte[READ_SIZE];
						int count = data2.length;
						int per = 0;
						int result;
						while (true) {
							if (count > 0) {
								result = in.read(data2, total, count);
								if (result < 0) {
									break;
								}
								total += result;
								count -= result;

								per = Math.min(90, per + 2);
								publishProgress("#" + per);
								continue;
							}
							// 緩衝區已滿, 擴大緩衝區
							byte[] data3 = new byte[data2.length + READ_SIZE];
							System.arraycopy(data2, 0, data3, 0, data2.length);
							data2 = data3;
							count = READ_SIZE;
						}

						AxDebug.info(this, ">>>>length(-1)=" + total);

						byte aBytes[] = new byte[total];
						System.arraycopy(data2, 0, aBytes, 0, total);
						out.write(aBytes, 0, aBytes.length);
						out.flush();
						
						// A reply under 50000 bytes is treated as an error page. It is decoded as
						// UTF-8 and checked for the over-quota text, and the file written above is
						// deleted below.
						if (total < 50000) {

							String data4 = new String(aBytes, "UTF-8");
							if (data4.contains(mResponseStr)) {
								overLimit = true;
								AxDebug.error(this, mResponseStr);
							} else {
								AxDebug.error(this, data4);
							}
							flag = false;
						}
					} else {
						int count;
						while ((count = in.read(data)) != -1) {
							total += count;
							// publishing the progress....
							publishProgress("#" + (int) Math.min(
									Math.max((total * 100 / full), 5), 90));
							out.write(data, 0, count);
						}
						AxDebug.info(this, ">>>>length=" + total);
					}
					out.flush();
					// closing streams
					out.close();
					in.close();
				} catch (IOException e) {
					AxDebug.error(this, "Cannot read." + mp3info.fileName +
							" Response:" + mResponseStr + " casuse:" + e.getCause() + " msg=" + e.getMessage());
					return false;
				} finally {
					// Closes both streams after an IOException. A stream that is still null is
					// skipped.
					closeQuietly(out);
					closeQuietly(in);
				}
				if (!flag) {
					// A refused reply is not left behind as a downloaded file
					new File(mp3info.getFilePath()).delete();
				}
				return flag;
			} finally {
				// Disconnects on every path, including the early return for a short content
				// length.
				c.disconnect();
			}
		}

		/**
		 * Accepts null and ignores any error while closing.
		 */
		private static void closeQuietly(Closeable cl) {
			if (cl != null) {
				try {
					cl.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
