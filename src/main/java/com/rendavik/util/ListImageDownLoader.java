/*
 * Loads list images by name through three tiers: an in-memory map of soft references, files in the
 * picture save directory, and a network download run on an AsyncTask. imageDownload acts only
 * while the ImageView's tag still equals the requested name, so a recycled row does not receive
 * another row's image. Each started task is recorded in map under its name, so the same name is
 * not fetched twice at once, and the task removes itself after it reports through OnImageDownload.
 * A downloaded image is written to disk and put into the memory cache before the callback runs.
 */
package com.rendavik.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.rendavik.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ListImageDownLoader {

	/**
	 * Soft references let the system reclaim bitmaps when memory runs low. A cleared entry returns
	 * null from get, and the lookup then falls through to the disk check. The map is synchronized
	 * because tasks write to it from background threads.
	 */
	private Map<String, SoftReference<Bitmap>> imageCaches = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	/**
	 * Pending downloads keyed by image name. imageDownload adds entries and onPostExecute removes
	 * them.
	 */
	private Map<String, ImageListTask> map = new HashMap<String, ImageListTask>();
	/**
	 * Overwritten by each imageDownload call. Tasks use it to save files, delete files and post
	 * the fallback picture.
	 */
	private Context mContext;

	private String ImagePath;

	/**
	 * 图片下载接口
	 */
	public interface OnImageDownload {
		void onDownloadSucc(Bitmap mBitmap, String url, ImageView mImageView);
	}

	public void imageDownload(String image_name, ImageView mImageView,
							  Context mActivity, OnImageDownload download) {

		this.mContext = mActivity;
		Bitmap bitmap = null;
		
		// 检查imageCache类里面有没有缓存过
		SoftReference<Bitmap> currBitmap = imageCaches.get(image_name); 

		// Refreshed on every call because readImage builds its file paths from this field.
		ImagePath = MyUtils.getPictureImgSaveDir(mContext);

		if (currBitmap != null) {
			bitmap = currBitmap.get();
		}

		// A memory hit needs a live reference, a non-null bitmap and a view whose tag still
		// matches the name.
		if (currBitmap != null && mImageView != null && bitmap != null
				&& image_name.equals(mImageView.getTag())) {
			download.onDownloadSucc(bitmap, image_name, mImageView);
			
		} else if (mImageView != null && image_name != null
				&& image_name.equals(mImageView.getTag())) { 
			// 检查本地文件是否有相应的bitmap图片
			boolean exists = checkFile(ImagePath,image_name);
			
			// When a file matches by name it is decoded. If decoding returns null, nothing is
			// reported and no download starts.
			if (exists) {
				// 获得本地相应的图片
				bitmap = readImage(image_name);
				
				// 如果得到的本地bitmap不为空
				if (bitmap != null) {
					download.onDownloadSucc(bitmap, image_name, mImageView);
					
					// 缓存到imageCache中去
					imageCaches.put(image_name, new SoftReference<Bitmap>(bitmap)); 
				}
			} else {
				// Empty names are skipped. needLoad checks the view's tag, which equals image_name
				// here, against the pending tasks.
				if (!TextUtils.isEmpty(image_name)
						&& needLoad(mImageView)) {
					
					// 从网络下载图片
					ImageListTask task = new ImageListTask(image_name, mImageView, download);
					
					if (mImageView != null) {
						task.execute();
						// The task is recorded so that later calls for the same name treat it as
						// pending until onPostExecute removes it.
						map.put(image_name, task);
						
					}
				}
			}
		}
	}

	/**
	 * Scans the directory listing for an exact file-name match and stops at the first match. An
	 * empty directory leaves the result false.
	 */
	public boolean checkFile(String path, String imageName) {
		
		// 本地文件名是否存在相应的图片
		boolean exists = false; 
		
		File file = new File(path);
		File[] list_file = file.listFiles();
		
		for (int i = 0; i < list_file.length; i++) {
			
			// 如果名字相同
			if (list_file[i].getName().equals(imageName)) { 
				exists = true;
				break;
				
			} else {
				exists = false;
			}
		}
		return exists;

	}

	/**
	 * Builds the path by plain concatenation, so ImagePath must end with a separator. Returns null
	 * when the file is missing or cannot be decoded.
	 */
	public Bitmap readImage(String fileName) {

		Bitmap bitmap = null;

		// 从文件缓存中获得产品展示和产品列表的图片
		File bitmapFile = new File(ImagePath + fileName); 
		
		if (bitmapFile.exists()) {
			
			FileInputStream is = null;
			try {
				is = new FileInputStream(bitmapFile);
				bitmap = BitmapFactory.decodeStream(is);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return bitmap;
		}

		return null;
	}

	/**
	 * Returns false only when a task for the view's current tag is already pending. A null view
	 * counts as needing a load.
	 */
	private boolean needLoad(ImageView mImageView) {
		
		boolean need = true;
		// 检查View是不是null
		if (mImageView != null) {
			// 检查相同的URL任务是不是已经创建过了
			String current_url = (String) mImageView.getTag(); 
			if (isTasksContains(current_url)) {
				// 相同URL的任务已经存在，不再创建
				need = false; 
			}
		}
		return need;
	}

	/* 检查是不是task已经创建好并且存在Map容器中 */
	private boolean isTasksContains(String url) {
		boolean back = false;
		if (map != null && map.get(url) != null)
			back = true;
		else
			back = false;
		return back;
	}

	/* 在完成一个图片下载任务后立即将其从Map容器中移除 */
	private void removeTaskFromMap(String url) {
		// Called from onPostExecute so the same name can be downloaded again later.
		if (url != null && map != null) {
			if (map.get(url) != null) {
				map.remove(url);
				System.out.println("当前map的大小==" + map.size());
			}
		}
	}

	/**
	 * 将图片保存到文件
	 *
	 */
	public boolean saveSampleBitmapToFile(String imageName, Bitmap imageBit, Context context) {
		// Writes the bitmap as a JPEG, creating the file first if needed. It returns compress's
		// result, or false when the output stream cannot be opened.
		boolean isSave = false;
		// This local path comes from the context argument rather than mContext and does not change
		// the field.
		String ImagePath = MyUtils.getPictureImgSaveDir(context);
		File bitmapFile = new File(ImagePath + imageName); // 根据名字新建文件
		if (!bitmapFile.exists()) {
			try {
				bitmapFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(bitmapFile);
			
			// Quality 100 is the highest JPEG setting, so the image is stored with the least
			// compression loss.
			isSave = imageBit.compress(Bitmap.CompressFormat.JPEG, 100, out);
			return isSave;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return isSave;
	}

	/**
	 * Runs after a failed save, so a partial or empty file is not later found by checkFile and
	 * read as a cached image.
	 */
	private void removeBitmapFromFile(String imageName) {
		String ImagePath = MyUtils.getPictureImgSaveDir(mContext);
		File bitmapFile = new File(ImagePath + imageName);
		try {
			if (bitmapFile.exists()) {
				bitmapFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 异步线程，利用AsyncTask自动调用生命周期方法。
	 * <p/>
	 * 每个任务下载一个图片资源，当下载结束后自动在Map中清空自己。
	 * <p/>
	 * 下载完成后调用回调接口onDownloadSucc(Bitmap mBitmap, String
	 * url,ImageView mImageView)将url对应的bitmap成功下载后通过url对应的imageView显示出来。
	 */
	public class ImageListTask extends AsyncTask<String, Void, Bitmap> {

		private ImageView mImageView;
		private String url;
		private OnImageDownload download;


		public ImageListTask(String image_name, ImageView mImageView, OnImageDownload download) {
			super();
			this.mImageView = mImageView;
			this.url = image_name;
			this.download = download;

		}

		/**
		 * 启动任务时调用，用来下载图片
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap imgBit = null;
			InputStream inputStream = null;
			try {
				// The whole name is URL-encoded as one path segment before it is joined to the
				// base address, so a slash becomes %2F and a space becomes +.
				String uri= URLEncoder.encode(url, "UTF-8");
				URL u = new URL("http://images.example/" + uri);
				inputStream = u.openStream();
				imgBit = BitmapFactory.decodeStream(inputStream);

				// The image is saved before onPostExecute runs, so the next checkFile finds it.
				// If the data is no image or saving fails, the file is deleted.
				if (imgBit == null || !saveSampleBitmapToFile(url, imgBit, mContext)) { // 保存资源到本地失败后，删除文件
					removeBitmapFromFile(url);
				}

				// 缓存到imageCaches中去
				imageCaches.put(url, new SoftReference<Bitmap>(imgBit)); 
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// On a network failure the default picture is set on the main thread. The cast
				// requires the context last passed to imageDownload to be an Activity.
				Activity activity = (Activity) mContext;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// 如果网络不好
						mImageView.setImageResource(R.drawable.default_img); 
					}
				});
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// Null when the download or decoding failed, and onPostExecute still passes it to the
			// callback.
			return imgBit;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			
			// The callback receives the result even when it is null. After that, the pending entry
			// for url is cleared.
			if (download != null) {
				download.onDownloadSucc(result, url, mImageView);
				//从map中移除
				
				removeTaskFromMap(url);
			}
			super.onPostExecute(result);
		}
	}
}
