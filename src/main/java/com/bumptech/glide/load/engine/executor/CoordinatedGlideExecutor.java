package com.bumptech.glide.load.engine.executor;

import app.iso.gk.utils.BudgetExecutor;
import app.iso.gk.utils.DecoderResources;

/**
 * Factory for configuring {@link GlideExecutor} instances backed by {@link BudgetExecutor}.
 */
public final class CoordinatedGlideExecutor {
  private CoordinatedGlideExecutor() {}

  /**
   * Wraps the given executor with budget coordination.
   *
   * <p>Thumbnail loads use {@link DecoderResources#runThumbnail}.</p>
   */
  public static GlideExecutor wrap(GlideExecutor delegate) {
    // Builds a new wrapper on each call, so wrapping the same delegate twice gives two independent
    // executors.
    return new GlideExecutor(new BudgetExecutor(delegate, DecoderResources::runThumbnail));
  }
}
