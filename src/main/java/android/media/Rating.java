/*
 * Holds a media item's rating as a style code plus a float value, with static factories that check
 * the value against the style and accessors that read it back according to the style. The public
 * rating methods do no work themselves. Each forwards to a static call* helper, which links a
 * CallSite through Robolectric's InvokeDynamicSupport on first use and then invokes that site's
 * target. The rating logic sits in the private $$robo$$ methods, whose handles are passed to the
 * bootstrap as the implementation. Linked sites, handles and linking errors are cached by index in
 * Setup.Linkage.cells, which all instances and threads share. The two- and three-argument
 * constructors call $$robo$init, which fills the per-instance __robo_data__, before they dispatch
 * their bodies.
 */
package android.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A class to encapsulate rating information used as the content description
 * for a media item.
 * There are different styles of ratings: heart vs thumbs up/down for
 *  instance.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class Rating implements Parcelable, ShadowedObject {
  /**
   * Log tag used by the star and percentage factories when they reject input and return null.
   */
  private static String TAG = "Rating";

  /**
   * A rating style with a single degree of rating, "heart" vs "no heart". Can
   *  be used to indicate the content referred to is a favorite (or not).
   */
  public static int RATING_HEART = 1;

  /**
   * A rating style for "thumbs up" vs "thumbs down".
   */
  public static int RATING_THUMB_UP_DOWN = 2;

  /**
   * A rating style with 0 to 3 stars.
   */
  public static int RATING_3_STARS = 3;

  /**
   * A rating style with 0 to 4 stars.
   */
  public static int RATING_4_STARS = 4;

  /**
   * A rating style with 0 to 5 stars.
   */
  public static int RATING_5_STARS = 5;

  /**
   * A rating style expressed as a percentage.
   */
  public static int RATING_PERCENTAGE = 6;

  /**
   * Rating value of an unrated instance.
   */
  private static float RATING_NOT_RATED = -1.0f;
  
  /**
   * Has no initializer, so it stays null until __staticInitializer__ assigns it a Rating$1
   * instance.
   */
  public static Parcelable.Creator<Rating> CREATOR;
  
  /**
   * Holds -1 for an unrated instance. isRated and toString treat any negative value as unrated.
   * Otherwise the factories store 1.0 or 0.0 for heart and thumb styles, 0 to the star maximum for
   * star styles, and 0 to 100 for percentages.
   */
  private float mRatingValue;
  /**
   * The factories store 1 to 6 here. The no-argument constructor leaves it at 0.
   */
  private int mRatingStyle;
  
  /**
   * The real two-argument constructor body. It is reached only as the target of the call site
   * linked in callConstructor, so the fields are set only if that dispatch succeeds.
   */
  private void $$robo$$android_media_Rating$__constructor__(int ratingStyle, float rating) {
    mRatingStyle = ratingStyle;
    mRatingValue = rating;
  }
  
  private void __constructor__(int ratingStyle, float rating) { $$robo$$android_media_Rating$__constructor__(ratingStyle, rating); }
  /**
   * $$robo$init runs first so that __robo_data__ is filled before the constructor body is
   * dispatched. Without the callConstructor step the fields would keep their defaults of 0.
   */
  public Rating (int ratingStyle,float rating){
    $$robo$init();
    callConstructor(this, ratingStyle, rating);
  }
  
  
  public String toString() { return callToString(this); }
  
  
  /**
   * Example: style 4 with value 3.5 gives "Rating:style=4 rating=3.5". An unrated instance, value
   * -1, gives "Rating:style=4 rating=unrated".
   */
  private final String $$robo$$android_media_Rating$toString() {
    return "Rating:style=" + mRatingStyle + " rating="
              + (mRatingValue < 0.0f ? "unrated" : String.valueOf(mRatingValue));
  }
  
  public int describeContents() { return callDescribeContents(this); }
  
  
  /**
   * Returns the style code, for example 5 for a five-star rating.
   */
  private final int $$robo$$android_media_Rating$describeContents() {
    return mRatingStyle;
  }
  
  public void writeToParcel(Parcel dest, int flags) { callWriteToParcel(this, dest, flags); }
  
  
  /**
   * Writes the style as an int and then the value as a float. Reading back must take an int and
   * then a float, in that order, or the two fields come back swapped.
   */
  private final void $$robo$$android_media_Rating$writeToParcel(Parcel dest, int flags) {
    dest.writeInt(mRatingStyle);
    dest.writeFloat(mRatingValue);
  }

  public static Rating newUnratedRating(int ratingStyle) { return callNewUnratedRating(ratingStyle); }
  
  
  /**
   * Accepts exactly the six style codes 1 to 6 and stores -1 as the value. Any other code, such as
   * 0 or 7, returns null without logging, unlike the star and percentage factories.
   */
  private static final Rating $$robo$$android_media_Rating$newUnratedRating(int ratingStyle) {
    switch (ratingStyle) {
        case 1: // RATING_HEART
        case 3: // RATING_3_STARS
        case 4: // RATING_4_STARS
        case 5: // RATING_5_STARS
        case 2: // RATING_THUMB_UP_DOWN
        case 6: // RATING_PERCENTAGE
            return new Rating(ratingStyle, RATING_NOT_RATED);
        default:
            return null;
    }
  }

  public static Rating newHeartRating(boolean hasHeart) { return callNewHeartRating(hasHeart); }
  
  
  /**
   * true stores 1.0f, which hasHeart reports as true. false stores 0.0f, which still counts as
   * rated because isRated accepts 0.
   */
  private static final Rating $$robo$$android_media_Rating$newHeartRating(boolean hasHeart) {
    return new Rating(Rating.RATING_HEART, hasHeart ? 1.0f : 0.0f);
  }

  public static Rating newThumbRating(boolean thumbIsUp) { return callNewThumbRating(thumbIsUp); }
  
  
  /**
   * Uses the same encoding as the heart factory: 1.0f for up and 0.0f for down, and both count as
   * rated.
   */
  private static final Rating $$robo$$android_media_Rating$newThumbRating(boolean thumbIsUp) {
    return new Rating(Rating.RATING_THUMB_UP_DOWN, thumbIsUp ? 1.0f : 0.0f);
  }

  public static Rating newStarRating(int starRatingStyle, float starRating) { return callNewStarRating(starRatingStyle, starRating); }
  
  
  /**
   * Starts at -1 and is replaced with the ceiling for styles 3, 4 and 5. Any other style logs an
   * error and returns before the range check. Example: style 2 gives null even for a value of 1.
   */
  private static final Rating $$robo$$android_media_Rating$newStarRating(int starRatingStyle, float starRating) {
    float maxRating = -1.0f;
    switch(starRatingStyle) {
        case 3: // RATING_3_STARS
            maxRating = 3.0f;
            break;
        case 4: // RATING_4_STARS
            maxRating = 4.0f;
            break;
        case 5: // RATING_5_STARS
            maxRating = 5.0f;
            break;
        default:
            Log.e(Rating.TAG, "Invalid rating style ("+starRatingStyle+") for a star rating");
            return null;
    }

    // Both bounds are inclusive. With style 4, a value of 4.0 is accepted and 4.5 is logged and
    // rejected with null. A negative value is also rejected here, so this factory can never
    // produce an unrated instance.
    if ((starRating < 0.0f) || (starRating > maxRating)) {
        Log.e(Rating.TAG, "Trying to set out of range star-based rating");
        return null;
    }

    return new Rating(starRatingStyle, starRating);
  }

  public static Rating newPercentageRating(float percent) { return callNewPercentageRating(percent); }
  
  
  /**
   * Both bounds are inclusive: 0 and 100 are accepted, while 100.5 or -0.1 is logged and gives
   * null.
   */
  private static final Rating $$robo$$android_media_Rating$newPercentageRating(float percent) {
    if ( (percent < 0.0f) || (percent > 100.0f)) {
        Log.e(Rating.TAG, "Invalid percentage-based rating value");
        return null;
    }
    return new Rating(Rating.RATING_PERCENTAGE, percent);
  }

  public boolean isRated() { return callIsRated(this); }
  
  
  /**
   * Uses value >= 0, so a heart or thumb value of 0.0 counts as rated. Only a negative value,
   * normally -1 from newUnratedRating, counts as unrated.
   */
  private final boolean $$robo$$android_media_Rating$isRated() { return mRatingValue >= 0.0f; }

  public int getRatingStyle() { return callGetRatingStyle(this); }
  
  
  private final int $$robo$$android_media_Rating$getRatingStyle() { return mRatingStyle; }

  public boolean hasHeart() { return callHasHeart(this); }
  
  
  /**
   * Returns false for any non-heart style whatever the value. For a heart rating, only the exact
   * value 1.0f gives true, so both "no heart" (0.0) and unrated (-1) give false. Use isRated to
   * tell those two apart.
   */
  private final boolean $$robo$$android_media_Rating$hasHeart() {
    if (mRatingStyle != RATING_HEART) {
        return false;
    }
    return mRatingValue == 1.0f;
  }

  public boolean isThumbUp() { return callIsThumbUp(this); }
  
  
  /**
   * Mirrors hasHeart. A thumb-down (0.0) and an unrated thumb rating (-1) both give false, and any
   * other style also gives false.
   */
  private final boolean $$robo$$android_media_Rating$isThumbUp() {
    if (mRatingStyle != RATING_THUMB_UP_DOWN) {
        return false;
    }
    return mRatingValue == 1.0f;
  }

  public float getStarRating() { return callGetStarRating(this); }
  
  
  private final float $$robo$$android_media_Rating$getStarRating() {
    switch (mRatingStyle) {
        case 3: // RATING_3_STARS
        case 4: // RATING_4_STARS
        case 5: // RATING_5_STARS
            // A rated star style returns its value. An unrated star style has no else branch, so
            // it falls through into default and returns -1, the same result as any non-star style.
            if (isRated())
                return mRatingValue;
        default:
            return -1.0f;
    }
  }

  public float getPercentRating() { return callGetPercentRating(this); }
  
  
  private final float $$robo$$android_media_Rating$getPercentRating() {
    // Returns -1, the unrated marker, both for other styles and for an unrated percentage. For
    // example, a heart rating gives -1 here even when it has a heart.
    if ((mRatingStyle != RATING_PERCENTAGE) || !isRated()) {
        return RATING_NOT_RATED;
    }
    return mRatingValue;
  }

  /**
   * Empty body for the three-argument variant. The fields are set by the this(...) call in the
   * matching public constructor, not here.
   */
  private void $$robo$$android_media_Rating$__constructor__(int ratingStyle, float rating, Rating$1 unused) {}

  private void __constructor__(int ratingStyle, float rating, Rating$1 unused) { $$robo$$android_media_Rating$__constructor__(ratingStyle, rating, unused); }
  /**
   * The this(...) call runs the full two-argument path first: it initializes and then dispatches
   * the body that sets both fields. The following $$robo$init call makes no further change when
   * the first call stored a non-null value. The body dispatched last is empty.
   */
  public Rating (int ratingStyle,float rating,Rating$1 unused){
    this(ratingStyle, rating);
    $$robo$init();
    callConstructorWithUnused(this, ratingStyle, rating, unused);
  }
  
  
  /**
   * Skips constructor dispatch entirely, so the style stays 0 and the value 0.0f. isRated
   * therefore returns true, and every style-specific accessor returns false or -1.
   */
  public Rating () {
    $$robo$init();
  }
/**
 * Per-instance value returned by callInitializing. It is null until $$robo$init has run.
 */
public Object __robo_data__;
/**
 * The null check lets several constructors in one chain call this method while initialization
 * happens only once. It is repeated only if callInitializing returned null.
 */
protected void $$robo$init() {
if (__robo_data__ == null) {
this.__robo_data__ = callInitializing(this);
}
}
/**
 * Returns null for an instance whose $$robo$init has not yet stored a value.
 */
public Object $$robo$getData() {
return __robo_data__;
}

  // Each call* method links its call site on first use and then invokes the cached target.
  private static void callConstructor(Rating $receiver, int ratingStyle, float rating) {
    // Slot 0 caches this site. If linking throws, the LinkageError itself is cached, so every
    // later call rethrows that same error from site.get() and does not try to link again.
    Setup.Linkage site = Setup.Linkage.cells.get(0);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(0, Setup.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact ($receiver, ratingStyle, rating);
    } catch (Throwable thrown) {
      // pass throws the original throwable unchanged, including checked ones, so it is neither
      // wrapped nor declared. The outer throw exists only to satisfy the compiler's flow analysis.
      throw Setup.Linkage.pass(thrown);
    }
  }
  
  /**
   * Caches in slot 1 a handle to InvokeDynamicSupport.bootstrap, shared by every instance-method
   * site. A lookup failure is converted by failure into a LinkageError and cached, so it is raised
   * again on every use.
   */
  private static MethodHandle bootstrapHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(1);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(1, MethodHandles.lookup().findStatic(
          InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(1, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  /**
   * The usual bootstrap signature, (Lookup, String, MethodType), plus one trailing MethodHandle
   * that receives the implementation handle.
   */
  private static MethodType bootstrapType() {
    Class<?>[] params = {
        
      MethodHandles.Lookup.class,
        
      java.lang.String.class,
        
      java.lang.invoke.MethodType.class,
        
      java.lang.invoke.MethodHandle.class,
    };
    return MethodType.methodType(java.lang.invoke.CallSite.class, params);
  }
  
  /**
   * The call-site type places the receiver first. site() requires the linked target's type to
   * equal exactly this type.
   */
  private static MethodType constructorSiteType() {
    Class<?>[] params = {
        
      android.media.Rating.class,
        
      java.lang.Integer.TYPE,
        
      java.lang.Float.TYPE,
    };
    return MethodType.methodType(java.lang.Void.TYPE, params);
  }
  
  /**
   * findSpecial with Rating as the special caller binds the private body directly, without virtual
   * dispatch. The resulting handle has the receiver prepended, so its type becomes
   * (Rating,int,float)void and matches the site type.
   */
  private static MethodHandle constructorHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(2);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(2, MethodHandles.lookup().findSpecial(
          Rating.class, "$$robo$$android_media_Rating$__constructor__", intFloatVoidType(), Rating.class), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(2, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  /**
   * Leaves the receiver out because findSpecial adds it to the handle's type.
   */
  private static MethodType intFloatVoidType() {
    Class<?>[] params = {
        
      java.lang.Integer.TYPE,
        
      java.lang.Float.TYPE,
    };
    return MethodType.methodType(java.lang.Void.TYPE, params);
  }
  
  /**
   * The (String) cast is required so that invokeExact's call type ends in String, matching
   * ratingToStringType. Without it, the call fails with WrongMethodTypeException.
   */
  private static String callToString(Rating $receiver) {
    Setup.Linkage site = Setup.Linkage.cells.get(3);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(3, Setup.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", ratingToStringType(), toStringHandle()), null);
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact ($receiver);
    } catch (Throwable thrown) {
      throw Setup.Linkage.pass(thrown);
    }
  }
  
  private static MethodType ratingToStringType() {
    Class<?>[] params = {
        
      android.media.Rating.class,
    };
    return MethodType.methodType(java.lang.String.class, params);
  }
  
  /**
   * Uses slot 4. The method type (String) becomes (Rating)String once findSpecial prepends the
   * receiver.
   */
  private static MethodHandle toStringHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(4);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(4, MethodHandles.lookup().findSpecial(
          Rating.class, "$$robo$$android_media_Rating$toString", noArgStringType(), Rating.class), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(4, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  private static MethodType noArgStringType() {
    Class<?>[] params = {
         };
    return MethodType.methodType(java.lang.String.class, params);
  }
  
  /**
   * The (int) cast keeps the invokeExact call type equal to ratingToIntType, (Rating)int.
   */
  private static int callDescribeContents(Rating $receiver) {
    Setup.Linkage site = Setup.Linkage.cells.get(5);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(5, Setup.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "describeContents", ratingToIntType(), describeContentsHandle()), null);
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(5, null, error);
      }
    }
    try {
      return (int) ((CallSite) site.get()).getTarget().invokeExact ($receiver);
    } catch (Throwable thrown) {
      throw Setup.Linkage.pass(thrown);
    }
  }
  
  private static MethodType ratingToIntType() {
    Class<?>[] params = {
        
      android.media.Rating.class,
    };
    return MethodType.methodType(java.lang.Integer.TYPE, params);
  }
  
  /**
   * Uses slot 6. getRatingStyleHandle reuses noArgIntType because both bodies take no arguments
   * and return int.
   */
  private static MethodHandle describeContentsHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(6);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(6, MethodHandles.lookup().findSpecial(
          Rating.class, "$$robo$$android_media_Rating$describeContents", noArgIntType(), Rating.class), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(6, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  private static MethodType noArgIntType() {
    Class<?>[] params = {
         };
    return MethodType.methodType(java.lang.Integer.TYPE, params);
  }
  
  /**
   * Uses slots 7 and 8. The site type (Rating,Parcel,int)void must match the arguments passed to
   * invokeExact below, including the primitive int flags.
   */
  private static void callWriteToParcel(Rating $receiver, Parcel dest, int flags) {
    Setup.Linkage site = Setup.Linkage.cells.get(7);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(7, Setup.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "writeToParcel", writeToParcelSiteType(), writeToParcelHandle()), null);
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(7, null, error);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact ($receiver, dest, flags);
    } catch (Throwable thrown) {
      throw Setup.Linkage.pass(thrown);
    }
  }
  
  private static MethodType writeToParcelSiteType() {
    Class<?>[] params = {
        
      android.media.Rating.class,
        
      android.os.Parcel.class,
        
      java.lang.Integer.TYPE,
    };
    return MethodType.methodType(java.lang.Void.TYPE, params);
  }
  
  private static MethodHandle writeToParcelHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(8);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(8, MethodHandles.lookup().findSpecial(
          Rating.class, "$$robo$$android_media_Rating$writeToParcel", parcelIntVoidType(), Rating.class), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(8, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  private static MethodType parcelIntVoidType() {
    Class<?>[] params = {
        
      android.os.Parcel.class,
        
      java.lang.Integer.TYPE,
    };
    return MethodType.methodType(java.lang.Void.TYPE, params);
  }
  
  /**
   * Factory sites link through bootstrapStaticHandle, not bootstrapHandle, and their type has no
   * receiver. The site returns whatever the factory returns, including null for an unknown style.
   */
  private static android.media.Rating callNewUnratedRating(int ratingStyle) {
    Setup.Linkage site = Setup.Linkage.cells.get(9);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(9, Setup.Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "newUnratedRating", intToRatingType(), newUnratedRatingHandle()), null);
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(9, null, error);
      }
    }
    try {
      return (android.media.Rating) ((CallSite) site.get()).getTarget().invokeExact (ratingStyle);
    } catch (Throwable thrown) {
      throw Setup.Linkage.pass(thrown);
    }
  }
  
  /**
   * Slot 10 caches the static-method bootstrap shared by the five factory sites. Errors are
   * converted and cached in the same way as for bootstrapHandle.
   */
  private static MethodHandle bootstrapStaticHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(10);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(10, MethodHandles.lookup().findStatic(
          InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(10, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(10, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  private static MethodType intToRatingType() {
    Class<?>[] params = {
        
      java.lang.Integer.TYPE,
    };
    return MethodType.methodType(android.media.Rating.class, params);
  }
  
  /**
   * findStatic adds no receiver, so the same intToRatingType serves both as the site type and as
   * the handle type.
   */
  private static MethodHandle newUnratedRatingHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(11);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(11, MethodHandles.lookup().findStatic(
          Rating.class, "$$robo$$android_media_Rating$newUnratedRating", intToRatingType()), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(11, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(11, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  /**
   * Uses slots 12 and 13. booleanToRatingType is shared with the thumb factory because both take
   * one boolean and return a Rating.
   */
  private static android.media.Rating callNewHeartRating(boolean hasHeart) {
    Setup.Linkage site = Setup.Linkage.cells.get(12);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(12, Setup.Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "newHeartRating", booleanToRatingType(), newHeartRatingHandle()), null);
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(12, null, error);
      }
    }
    try {
      return (android.media.Rating) ((CallSite) site.get()).getTarget().invokeExact (hasHeart);
    } catch (Throwable thrown) {
      throw Setup.Linkage.pass(thrown);
    }
  }
  
  private static MethodType booleanToRatingType() {
    Class<?>[] params = {
        
      java.lang.Boolean.TYPE,
    };
    return MethodType.methodType(android.media.Rating.class, params);
  }
  
  private static MethodHandle newHeartRatingHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(13);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(13, MethodHandles.lookup().findStatic(
          Rating.class, "$$robo$$android_media_Rating$newHeartRating", booleanToRatingType()), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(13, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(13, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  /**
   * Uses slots 14 and 15 and has the same shape as callNewHeartRating. Only the name and the
   * implementation handle passed to the bootstrap differ.
   */
  private static android.media.Rating callNewThumbRating(boolean thumbIsUp) {
    Setup.Linkage site = Setup.Linkage.cells.get(14);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(14, Setup.Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "newThumbRating", booleanToRatingType(), newThumbRatingHandle()), null);
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(14, null, error);
      }
    }
    try {
      return (android.media.Rating) ((CallSite) site.get()).getTarget().invokeExact (thumbIsUp);
    } catch (Throwable thrown) {
      throw Setup.Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle newThumbRatingHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(15);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(15, MethodHandles.lookup().findStatic(
          Rating.class, "$$robo$$android_media_Rating$newThumbRating", booleanToRatingType()), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(15, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(15, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  /**
   * Uses slots 16 and 17. The float argument stays primitive to match intFloatToRatingType,
   * (int,float)Rating.
   */
  private static android.media.Rating callNewStarRating(int starRatingStyle, float starRating) {
    Setup.Linkage site = Setup.Linkage.cells.get(16);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(16, Setup.Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "newStarRating", intFloatToRatingType(), newStarRatingHandle()), null);
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(16, null, error);
      }
    }
    try {
      return (android.media.Rating) ((CallSite) site.get()).getTarget().invokeExact (starRatingStyle, starRating);
    } catch (Throwable thrown) {
      throw Setup.Linkage.pass(thrown);
    }
  }
  
  private static MethodType intFloatToRatingType() {
    Class<?>[] params = {
        
      java.lang.Integer.TYPE,
        
      java.lang.Float.TYPE,
    };
    return MethodType.methodType(android.media.Rating.class, params);
  }
  
  private static MethodHandle newStarRatingHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(17);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(17, MethodHandles.lookup().findStatic(
          Rating.class, "$$robo$$android_media_Rating$newStarRating", intFloatToRatingType()), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(17, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(17, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  /**
   * Uses slots 18 and 19. A rejected percentage comes back from the target as null rather than as
   * an exception.
   */
  private static android.media.Rating callNewPercentageRating(float percent) {
    Setup.Linkage site = Setup.Linkage.cells.get(18);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(18, Setup.Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "newPercentageRating", floatToRatingType(), newPercentageRatingHandle()), null);
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(18, null, error);
      }
    }
    try {
      return (android.media.Rating) ((CallSite) site.get()).getTarget().invokeExact (percent);
    } catch (Throwable thrown) {
      throw Setup.Linkage.pass(thrown);
    }
  }
  
  private static MethodType floatToRatingType() {
    Class<?>[] params = {
        
      java.lang.Float.TYPE,
    };
    return MethodType.methodType(android.media.Rating.class, params);
  }
  
  private static MethodHandle newPercentageRatingHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(19);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(19, MethodHandles.lookup().findStatic(
          Rating.class, "$$robo$$android_media_Rating$newPercentageRating", floatToRatingType()), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(19, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(19, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  /**
   * Uses slots 20 and 21. The (boolean) cast fixes the call type to (Rating)boolean, as
   * ratingToBooleanType requires.
   */
  private static boolean callIsRated(Rating $receiver) {
    Setup.Linkage site = Setup.Linkage.cells.get(20);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(20, Setup.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isRated", ratingToBooleanType(), isRatedHandle()), null);
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(20, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact ($receiver);
    } catch (Throwable thrown) {
      throw Setup.Linkage.pass(thrown);
    }
  }
  
  private static MethodType ratingToBooleanType() {
    Class<?>[] params = {
        
      android.media.Rating.class,
    };
    return MethodType.methodType(java.lang.Boolean.TYPE, params);
  }
  
  private static MethodHandle isRatedHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(21);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(21, MethodHandles.lookup().findSpecial(
          Rating.class, "$$robo$$android_media_Rating$isRated", noArgBooleanType(), Rating.class), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(21, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(21, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  private static MethodType noArgBooleanType() {
    Class<?>[] params = {
         };
    return MethodType.methodType(java.lang.Boolean.TYPE, params);
  }
  
  /**
   * Uses slots 22 and 23. It shares ratingToIntType with describeContents, since both take a
   * Rating and return int.
   */
  private static int callGetRatingStyle(Rating $receiver) {
    Setup.Linkage site = Setup.Linkage.cells.get(22);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(22, Setup.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getRatingStyle", ratingToIntType(), getRatingStyleHandle()), null);
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(22, null, error);
      }
    }
    try {
      return (int) ((CallSite) site.get()).getTarget().invokeExact ($receiver);
    } catch (Throwable thrown) {
      throw Setup.Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle getRatingStyleHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(23);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(23, MethodHandles.lookup().findSpecial(
          Rating.class, "$$robo$$android_media_Rating$getRatingStyle", noArgIntType(), Rating.class), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(23, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(23, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  /**
   * Uses slots 24 and 25. It follows the same link-once-then-invoke steps as callIsRated.
   */
  private static boolean callHasHeart(Rating $receiver) {
    Setup.Linkage site = Setup.Linkage.cells.get(24);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(24, Setup.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hasHeart", ratingToBooleanType(), hasHeartHandle()), null);
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(24, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact ($receiver);
    } catch (Throwable thrown) {
      throw Setup.Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle hasHeartHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(25);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(25, MethodHandles.lookup().findSpecial(
          Rating.class, "$$robo$$android_media_Rating$hasHeart", noArgBooleanType(), Rating.class), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(25, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(25, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  /**
   * Uses slots 26 and 27. Only the name and the implementation handle differ from callHasHeart.
   */
  private static boolean callIsThumbUp(Rating $receiver) {
    Setup.Linkage site = Setup.Linkage.cells.get(26);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(26, Setup.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isThumbUp", ratingToBooleanType(), isThumbUpHandle()), null);
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(26, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact ($receiver);
    } catch (Throwable thrown) {
      throw Setup.Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle isThumbUpHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(27);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(27, MethodHandles.lookup().findSpecial(
          Rating.class, "$$robo$$android_media_Rating$isThumbUp", noArgBooleanType(), Rating.class), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(27, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(27, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  /**
   * Uses slots 28 and 29. The (float) cast keeps the call type equal to ratingToFloatType.
   */
  private static float callGetStarRating(Rating $receiver) {
    Setup.Linkage site = Setup.Linkage.cells.get(28);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(28, Setup.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getStarRating", ratingToFloatType(), getStarRatingHandle()), null);
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(28, null, error);
      }
    }
    try {
      return (float) ((CallSite) site.get()).getTarget().invokeExact ($receiver);
    } catch (Throwable thrown) {
      throw Setup.Linkage.pass(thrown);
    }
  }
  
  private static MethodType ratingToFloatType() {
    Class<?>[] params = {
        
      android.media.Rating.class,
    };
    return MethodType.methodType(java.lang.Float.TYPE, params);
  }
  
  private static MethodHandle getStarRatingHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(29);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(29, MethodHandles.lookup().findSpecial(
          Rating.class, "$$robo$$android_media_Rating$getStarRating", noArgFloatType(), Rating.class), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(29, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(29, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  private static MethodType noArgFloatType() {
    Class<?>[] params = {
         };
    return MethodType.methodType(java.lang.Float.TYPE, params);
  }
  
  /**
   * Uses slots 30 and 31 and shares ratingToFloatType with callGetStarRating.
   */
  private static float callGetPercentRating(Rating $receiver) {
    Setup.Linkage site = Setup.Linkage.cells.get(30);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(30, Setup.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getPercentRating", ratingToFloatType(), getPercentRatingHandle()), null);
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(30, null, error);
      }
    }
    try {
      return (float) ((CallSite) site.get()).getTarget().invokeExact ($receiver);
    } catch (Throwable thrown) {
      throw Setup.Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle getPercentRatingHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(31);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(31, MethodHandles.lookup().findSpecial(
          Rating.class, "$$robo$$android_media_Rating$getPercentRating", noArgFloatType(), Rating.class), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(31, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(31, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  /**
   * Uses slots 32 and 33. The site is named __constructor__ like slot 0, but its type includes the
   * Rating$1 parameter, so it links separately and targets the empty three-argument body.
   */
  private static void callConstructorWithUnused(Rating $receiver, int ratingStyle, float rating, Rating$1 unused) {
    Setup.Linkage site = Setup.Linkage.cells.get(32);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(32, Setup.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorWithUnusedSiteType(), unusedConstructorHandle()), null);
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(32, null, error);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact ($receiver, ratingStyle, rating, unused);
    } catch (Throwable thrown) {
      throw Setup.Linkage.pass(thrown);
    }
  }
  
  private static MethodType constructorWithUnusedSiteType() {
    Class<?>[] params = {
        
      android.media.Rating.class,
        
      java.lang.Integer.TYPE,
        
      java.lang.Float.TYPE,
        
      Rating$1.class,
    };
    return MethodType.methodType(java.lang.Void.TYPE, params);
  }
  
  private static MethodHandle unusedConstructorHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(33);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(33, MethodHandles.lookup().findSpecial(
          Rating.class, "$$robo$$android_media_Rating$__constructor__", intFloatUnusedVoidType(), Rating.class), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(33, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(33, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  private static MethodType intFloatUnusedVoidType() {
    Class<?>[] params = {
        
      java.lang.Integer.TYPE,
        
      java.lang.Float.TYPE,
        
      Rating$1.class,
    };
    return MethodType.methodType(java.lang.Void.TYPE, params);
  }
  
  /**
   * Uses slot 34. Unlike the other sites, no implementation handle is passed, and the bootstrap
   * comes from bootstrapInitHandle. The Object it returns becomes __robo_data__.
   */
  private static Object callInitializing(Rating $receiver) {
    Setup.Linkage site = Setup.Linkage.cells.get(34);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(34, Setup.Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", ratingToObjectType()), null);
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(34, null, error);
      }
    }
    try {
      return (Object) ((CallSite) site.get()).getTarget().invokeExact ($receiver);
    } catch (Throwable thrown) {
      throw Setup.Linkage.pass(thrown);
    }
  }
  
  /**
   * Slot 35, the last of the 36 slots, caches InvokeDynamicSupport.bootstrapInit. That method is
   * looked up with the three-parameter bootstrapInitType.
   */
  private static MethodHandle bootstrapInitHandle() {
    Setup.Linkage site = Setup.Linkage.cells.get(35);
    if (site == null) {
      try {
        site = Setup.Linkage.keep(35, MethodHandles.lookup().findStatic(
          InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        site = Setup.Linkage.keep(35, null, Setup.Linkage.failure(error));
      } catch (LinkageError error) {
        site = Setup.Linkage.keep(35, null, error);
      }
    }
    return (MethodHandle) site.get();
  }
  
  /**
   * Same as bootstrapType but without the trailing MethodHandle, because the initializing site has
   * no implementation to pass.
   */
  private static MethodType bootstrapInitType() {
    Class<?>[] params = {
        
      MethodHandles.Lookup.class,
        
      java.lang.String.class,
        
      java.lang.invoke.MethodType.class,
    };
    return MethodType.methodType(java.lang.invoke.CallSite.class, params);
  }
  
  private static MethodType ratingToObjectType() {
    Class<?>[] params = {
        
      android.media.Rating.class,
    };
    return MethodType.methodType(java.lang.Object.class, params);
  }
  
  static {
    // Any Exception from classInitializing is rethrown as ExceptionInInitializerError. Class
    // loading of Rating then fails, and later uses of the class get NoClassDefFoundError.
    try { RobolectricInternals.classInitializing(Rating.class); } catch (Exception e) { throw new ExceptionInInitializerError(e); }
  }
  
  /**
   * The only place CREATOR is assigned. Unmarshalling through CREATOR needs this method to have
   * run first.
   */
  static void __staticInitializer__() {CREATOR = new Rating$1();
  }
  
  /**
   * Holds the linkage cache inside a nested class, so the slot array is created when Setup.Linkage
   * is first initialized.
   */
  private static final class Setup {
    // Caches each linked call site or handle, or the error raised while linking it, by index.
    private static final class Linkage {
      /**
       * Slots 0 to 35 are each used by exactly one call* or *Handle method. Adding a new site
       * means picking an unused index and raising this size.
       */
      static final AtomicReferenceArray<Setup.Linkage> cells = new AtomicReferenceArray<>(
        36);
      /**
       * Holds the linked CallSite or MethodHandle, or null when linking failed.
       */
      final Object value;
      /**
       * When non-null, it marks the slot as failed, and get rethrows this same instance on every
       * call.
       */
      final LinkageError error;
      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
      
      /**
       * compareAndSet lets only the first writer fill a slot. A thread that loses the race drops
       * its own result and returns the stored one, so all callers share a single site or error.
       */
      static Setup.Linkage keep(int index, Object value, LinkageError error) {
        cells.compareAndSet(index, null, new Setup.Linkage(value, error));
        return cells.get(index);
      }
      
      /**
       * Returns the cached object, which callers cast to CallSite or MethodHandle. If linking
       * failed, it throws the cached error instead.
       */
      Object get() {
        if (error != null) {
          throw error;
        }
        return value;
      }
      
      /**
       * Calls the bootstrap with (lookup, name, type[, implementation]) and accepts only a
       * CallSite whose target type equals the requested type. Otherwise it throws
       * ClassCastException or WrongMethodTypeException.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
          Object result = bootstrap.invokeWithArguments(arguments);
          if (!(result instanceof CallSite)) {
            throw new ClassCastException();
          }
          // arguments[2] is the requested MethodType, because the arguments are ordered lookup,
          // name, type.
          if (!(((CallSite) result).getTarget().type().equals(arguments[2]))) {
            throw new WrongMethodTypeException();
          }
          return result;
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }
      
      /**
       * Requires a bootstrap with at least two parameters whose first is Lookup. The result is
       * converted to the class in arguments[2] through an identity handle, which casts reference
       * types and unboxes primitives.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(
              0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          Object result = bootstrap.invokeWithArguments(arguments);
          return MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }
      
      /**
       * Maps a reflective lookup failure to a LinkageError. A cause that is already a LinkageError
       * is returned as is. Otherwise IllegalAccessException becomes IllegalAccessError,
       * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
       * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) {
          return ((LinkageError) (e.getCause()));
        }
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          error = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(e.getMessage());
        }
        // Chains the underlying cause when there is one, and otherwise the reflective exception
        // itself, so the original stack trace is kept.
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }
      
      /**
       * T is inferred as RuntimeException at the call sites, and the unchecked cast is erased, so
       * any throwable, checked or not, is rethrown unchanged. The method never returns normally.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
        throw (T) e;
      }
    }
  }
}
