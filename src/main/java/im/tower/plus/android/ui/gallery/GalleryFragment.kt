/*
 * Shows a swipeable pager of zoomable images from the URL array and start index passed in the
 * arguments, and lets a long press save the image on that page. newInstance attaches a
 * GalleryPresenter, which registers itself through setPresenter, and getPresenter creates one
 * lazily if none is set. A long press asks for confirmation, requests storage permissions, then
 * calls savePhoto, which drives showLoadingDialog, hideLoadingDialog and fileScaner. The loading
 * dialog only exists from onActivityCreated on, so those dialog callbacks do nothing before then.
 */
package im.tower.plus.android.ui.gallery

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import com.tbruyelle.rxpermissions2.RxPermissions

import im.tower.plus.android.R
import im.tower.plus.android.util.image.ImageLoader
import im.tower.plus.android.widget.ConfirmDialog
import im.tower.plus.android.widget.LoadingDialog
import im.tower.plus.lib.base.ui.app.BaseFragment
import im.tower.plus.lib.base.ui.widget.HackyViewPager

import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File

class GalleryFragment : BaseFragment(), GalleryContract.View {
    companion object {
        private const val TAG = "图片预览"
        /**
         * Argument keys: INTENT_INDEX holds the starting page as an Int, and INTENT_URLS holds the
         * image URLs as a String array.
         */
        const val INTENT_INDEX = "intentIndex"
        const val INTENT_URLS = "intentUrls"

        fun newInstance(args: Bundle?): GalleryFragment {
            // A null bundle becomes an empty one, so onActivityCreated starts at page 0 and builds
            // no adapter.
            val intentData = args ?: Bundle()
            return GalleryFragment().apply {
                arguments = intentData
                // Constructing the presenter is enough, because its init block calls setPresenter
                // on this fragment.
                GalleryPresenter(this)
            }
        }
    }

    /**
     * Each page is inflated fresh and added to the container, and its root view is returned as the
     * page key that isViewFromObject compares by identity.
     */
    inner class Adapter(private val urls: Array<String>?) : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = LayoutInflater.from(container.context).inflate(R.layout.item_gallery, null)
            container.addView(view)

            urls?.get(position)?.let { url ->
                val progressView = view.findViewById<View>(im.tower.plus.lib.turbolinks.R.id.progress_view)

                view.findViewById<PhotoView>(R.id.photo_view).apply {
                    setOnClickListener {
                        this@GalleryFragment.finish()
                    }
                    setOnLongClickListener {
                        // The activity can be gone by the time of a long press or a dialog click,
                        // so each step checks it before using it with !!.
                        if (this@GalleryFragment.activity == null) {
                            return@setOnLongClickListener false
                        }
                        ConfirmDialog(this@GalleryFragment.activity!!, R.string.save_image, DialogInterface.OnClickListener {
                            _, _ ->
                            if (this@GalleryFragment.activity == null) {
                                return@OnClickListener
                            }
                            // Saving starts only when both storage permissions are granted; the
                            // request emits one combined result, observed on the main thread.
                            RxPermissions(this@GalleryFragment.activity!!)
                                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe {
                                        if (it) mPresenter?.savePhoto(url)
                                    }
                        }).show()
                        // Returning true consumes the long press, so it is not also handled as a
                        // tap.
                        true
                    }
                    // Both callbacks hide the spinner and return false, so Glide still applies its
                    // default handling to the loaded image or the failure.
                    ImageLoader.load(this@GalleryFragment, url, this, object : RequestListener<String, GlideDrawable> {
                        override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?,
                                                 isFirstResource: Boolean): Boolean {
                            if (progressView != null) progressView.visibility = View.GONE
                            return false
                        }

                        override fun onResourceReady(resource: GlideDrawable?, model: String?,
                                                     target: Target<GlideDrawable>?, isFromMemoryCache: Boolean,
                                                     isFirstResource: Boolean): Boolean {
                            if (progressView != null) progressView.visibility = View.GONE
                            return false
                        }
                    })
                }
            }
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            (`object` as View).let {
                container.removeView(it)
                it.setOnClickListener(null)
                it.setOnLongClickListener(null)
            }
        }

        override fun getCount(): Int {
            // A null URL array gives zero pages.
            return urls?.size ?: 0
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }

    private var mPresenter: GalleryContract.Presenter? = null
    private var mLoadingDialog: LoadingDialog? = null
    private var mAdapter: Adapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getPresenter is used here so that a presenter exists even if the fragment was created
        // without newInstance.
        getPresenter().subscribe()
    }

    override fun onDestroy() {
        super.onDestroy()
        getPresenter().unsubscribe()
        // A save disposed above never hides its dialog, so it is dismissed here.
        mLoadingDialog?.hide()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Bundle.getInt returns 0 for an absent key, so a missing index or missing arguments both
        // start at the first page.
        val index = arguments?.getInt(INTENT_INDEX) ?: 0
        val urls = arguments?.getStringArray(INTENT_URLS)
        // Without URLs the pager gets no adapter and stays empty.
        if (urls != null) {
            mAdapter = Adapter(urls)
            view!!.findViewById<HackyViewPager>(R.id.pager).adapter = mAdapter
            // Passing false jumps straight to the index with no scroll animation.
            view!!.findViewById<HackyViewPager>(R.id.pager).setCurrentItem(index, false)
        }
        // Before this line mLoadingDialog is null, so show and hide calls are skipped.
        mLoadingDialog = LoadingDialog(this.activity as Context)
    }

    override fun setPresenter(presenter: GalleryContract.Presenter) {
        mPresenter = presenter
    }

    /**
     * Locked on the fragment so concurrent callers of this method get a single presenter; the
     * presenter's init sets mPresenter through setPresenter before the value is returned.
     */
    @Synchronized
    override fun getPresenter(): GalleryContract.Presenter {
            if (mPresenter == null) {
                mPresenter = GalleryPresenter(this)
            }
            return mPresenter!!
        }

    override fun showLoadingDialog() {
        mLoadingDialog?.show()
    }

    override fun hideLoadingDialog() {
        mLoadingDialog?.hide()
    }

    /**
     * Confirms the save with a toast and broadcasts a media-scanner request for the file; the
     * broadcast is skipped if the fragment has no context.
     */
    override fun fileScaner(file: File) {
        ToastUtils.showShort(R.string.save_image_success)
        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
            data = Uri.fromFile(file)
        }.also {
            this.context?.sendBroadcast(it)
        }
    }

    override fun analyticsTag(): String {
        return TAG
    }

    override fun bindView(): Int {
        return R.layout.fragment_gallery
    }

    override fun enableAnalytics(): Boolean {
        return true
    }

    override fun forceGAnalyticsData(): Boolean {
        return true
    }
}
