package eu.janmuller.android.simplecropimage;

/**
 * Resource id constants. HighlightView loads the three drawables with getDrawable, which throws if
 * an id does not exist in the app's resources.
 */
public final class R
{
   public static final class drawable {
      public static final int handle_top_bottom = 2130837625;
      public static final int handle_left_right = 2130837626;
      public static final int handle_circle = 2130838057;
   }
   public static final class c_2 {
      public static final int a = 2130968661;
   }
   public static final class b {
      public static final int a = 2131821015;
      public static final int b = 2131820640;
      public static final int c = 2131821016;
      public static final int d = 2131821017;
      public static final int e = 2131821018;
   }
   public static final class d {
      public static final int a = 2131296425;
      public static final int b = 2131296426;
      public static final int c = 2131296427;
      public static final int d = 2131296429;
   }
}
