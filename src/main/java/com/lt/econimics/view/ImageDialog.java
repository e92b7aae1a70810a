/*
 * Dialog that shows one bitmap with the imgdialog style and closes when the picture is tapped.
 */
package com.lt.econimics.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lt.econimics.R;

/**
 * 查看大图对话框：按原尺寸显示图片，点击图片关闭
 */
public class ImageDialog extends Dialog {

	private Bitmap bitmap;

	public ImageDialog(Context context, Bitmap _bitmap) {
		super(context, R.style.imgdialog);
		// The bitmap is held until onCreate runs, because the view it goes into exists only after
		// setContentView.
		bitmap = _bitmap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.img);
		ImageView mImageIv = (ImageView) findViewById(R.id.myImageView);
		// A null bitmap leaves the view empty, and tapping it still closes the dialog.
		mImageIv.setImageBitmap(bitmap);
		mImageIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

}
