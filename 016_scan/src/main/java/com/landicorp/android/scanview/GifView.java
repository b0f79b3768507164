/*
 * Decodes a GIF from a raw resource into a Movie and draws it centered, looping. setMovieResource
 * stores the movie, resets the start time and asks for layout and redraw. onMeasure sizes the view
 * to the movie within the parent's limits. onDraw picks the frame from elapsed uptime and
 * invalidates again, so it runs once per frame.
 */
package com.landicorp.android.scanview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a GIF from a raw resource in a loop, shown in place of the camera preview.
 */
public class GifView extends View {

	private Movie movie = null;
	private long movieStart = 0;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMovieResource(int rawId) {
		InputStream is = getResources().openRawResource(rawId);
		try {
			movie = Movie.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException ignored) {
			}
		}
		// Zero means not started, so the next onDraw takes its time as frame zero.
		movieStart = 0;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (movieStart == 0) {
			movieStart = now;
		}
		// A duration of 0 would make the modulo below divide by zero, so 1000 ms is used instead.
		int duration = movie.duration() > 0 ? movie.duration() : 1000;
		// Elapsed time modulo the duration loops the movie; e.g. 2000 ms elapsed with an 800 ms
		// GIF shows the frame at 400 ms.
		movie.setTime((int) ((now - movieStart) % duration));
		movie.draw(canvas, (getWidth() - movie.width()) / 2f, (getHeight() - movie.height()) / 2f);
		invalidate();
	}
}
