/*
 * Shows one image in a zoomable TouchImageView, loaded by Picasso from the "url" intent extra,
 * with the same default gallery drawable used while loading and on error.
 */
package com.brirotro.edu.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.brirotro.edu.R;
import com.brirotro.edu.utils.TouchImageView;

public class ExamQuestionImageActivity extends AppCompatActivity
{

	private TouchImageView imageView;

	String imageUrl = "";

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_question_image);

		imageUrl = getIntent().getStringExtra("url");

		imageView = findViewById(R.id.touchImageView);

		Picasso.with(this).load(imageUrl)
				.error(R.drawable.ic_gallery_default_image)
				.placeholder(R.drawable.ic_gallery_default_image)
				.into(imageView);

	}
}
