package com.mivorio.dev396765.app379971;

import android.widget.Toast;

final class Radio69299ToastRunnable
  implements Runnable
{
  final Radio69299 this$0;

  Radio69299ToastRunnable(Radio69299 paramRadio69299)
  {
    this$0 = paramRadio69299;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Closes dialog 3, then shows a toast with length constant 1, which is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
