// Stand-in for the Gensee SDK (not served by any registry): no chat here, so nothing to load.
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource
{
    public static void initChatResource(Context context)
    {
    }
}
