/*
 * Full-screen flight screen for a connected drone. It shows the device's live video stream, turns
 * on-screen stick, slider-track and accelerometer input into yaw, pitch, roll and throttle values
 * on an RxTxProtocol, and sends takeoff, landing, calibration, emergency-stop, headless and
 * 360-flip commands. The current Devices object is fetched once in onCreate; the protocol, the
 * stick listener and most command paths exist only when it is non-null. onResume connects the
 * command and data channels, starts heartbeats and timed sending, and starts playback after a
 * delay; onPause stops playback, recording and the command channel, and only finish tears down the
 * data channel. Gesture recognition and person following each feed copied video frames to a helper
 * through the video view's single frame callback, so the toggles let only one of them be on at a
 * time.
 */
package com.velnorel.drone.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.guanxukeji.drone_rocker.ControlListener;
import com.guanxukeji.drone_rocker.ControlPanel;
import com.guanxukeji.drone_rocker.DroneRocker;
import com.guanxukeji.drone_rocker.DroneTrajectorySketchpad;
import com.guanxukeji.drone_rocker.HorizontalSlider;
import com.guanxukeji.drone_rocker.VerticalSlider;
import com.guanxukeji.videobackgroundmusicpicker.BGMPicker;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.jaygoo.widget.VerticalRangeSeekBar;
import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.interfaces.ConnectResultCallback;
import com.velnorel.drone.CalibrationConfirmationPopupWindows;
import com.velnorel.drone.Constants;
import com.velnorel.drone.DevicesUtil;
import com.velnorel.drone.FlightCommandConfirmationPopupWindows;
import com.velnorel.drone.FollowMeTipsPopupWindows;
import com.velnorel.drone.MyMediaScannerConnection;
import com.velnorel.drone.NetworkUtils;
import com.velnorel.drone.R;
import com.velnorel.gesturerecognition.GestureReconizerHelper;
import com.velnorel.humanoidfollower.HumanoidFollowerHelper;
import com.velnorel.humanoidfollower.HumanoidFollowerView;
import com.velnorel.humanoidfollower.KcfDroneController;
import com.velnorel.ijkvideoview.encoder.EncodeBitmapAndMux2Mp4;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.FilterChoosePopupWindows;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.FilterListAdapter;
import com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows.ParticleEffectsBean;
import com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows.ParticleEffectsChoosePopupWindows;
import com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows.ParticleEffectsListAdapter;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;
import com.velnorel.ijkvideoview.widget.media.render.MultiFunctionRender;
import com.velnorel.mr100devices.MR100CMDCommunicator;
import com.velnorel.mr100devices.MR100Devices;
import com.velnorel.rxtxprotocol.RxTxProtocolFactory;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;
import com.velnorel.rxtxprotocol.base.simple_receiver.SimpleDroneMsgCallback;
import com.velnorel.xr872devices.XR872Devices;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import tv.danmaku.ijk.media.player_gx.IMediaPlayer;

/**
 * initView registers this activity as the listener of the bar controls: plain buttons are
 * dispatched in onClick and most toggles in onCheckedChanged. Many handlers mirror a state between
 * twin controls on the default bar, the MV bar and the extra bar.
 */
public class ControlActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "ControlActivity";
    /**
     * Intent extra read in onCreate. When true, the remote-control layout is used, and
     * checkIfNeedSendControlData may stop timed control sending while no stick or follower toggle
     * is on.
     */
    public static final String IS_REMOTE_CONTROL = "is_remote_control";

    private ViewGroup controlBarDefault;
    private ViewGroup controlBarMVGroup; // mv 录制布局
    private ViewGroup controlBarMenuLayout; // 选择菜单布局
    private Button controlBarBackButton; // 返回键
    private Button controlBarSwitchCamera; // 切换镜头
    private Button controlBarMV; // 切换到 mv 界面
    private Button controlBarAlbum; // 进入相册
    private Button controlBarTakeoff; // 起飞
    private Button controlBarLand; // 降落
    private ToggleButton controlBarHumanoidFollower;//跟随切换
    private ToggleButton controlBarMenu; // 菜单
    private ImageButton controlBarSpeed; // 速度调节
    private Button controlBarTakePicture; // 拍照键
    private ToggleButton controlBarRecordVideo; // 录像键
    private ToggleButton controlBarRocker; // 遥控器摇杆开关
    private ToggleButton controlBarScale; // 放大功能
    private ToggleButton controlBarFilter; // 滤镜功能
    private ToggleButton controlBarGesture; // 手势识别功能开关
    private ToggleButton controlBarTrack; // 轨迹绘制功能开关
    private ToggleButton controlBarVrMode; // VR眼镜模式开关
    private Button controlBarRev; // 图片翻转
    private ToggleButton controlBarHeadless; // Headless 模式开关
    private ToggleButton controlBarCoolVideo; // 粒子效果选择
    private ToggleButton controlBarMvScale; // 放大功能 within mv
    private ToggleButton controlBarMvFilter; // 滤镜功能 within mv
    private Button controlBarMvAlbum; // 进入相册 within mv
    private Button controlBarMvTakePicture; // 拍照 within mv
    private ToggleButton controlBarMvRecordVideo; // 录制视频 within mv
    private ToggleButton controlBarRockerExtra; // 遥控器摇杆开关 within extra bar
    /**
     * Both this button and the music name text open the background-music picker; onResume keeps
     * this button spinning.
     */
    private Button controlBarMusicList;
    private TextView controlBarMusicName;
    private ToggleButton controlBarClose; // 关闭 mv 界面
    private View mControlGestureTips;//手势识别提示语
    private ToggleButton mControlBarSensorControl;//重力感应控制开关
    private ToggleButton controlBarVrModeExtra; // VR眼镜模式开关
    private ToggleButton controlBar360Roll; // 360翻滚
    private Button mControlBarCalibrate; // 校准
    private Button mControlBarSupport; // 联系我们
    private Button mControlBarStop; // 紧急停止

    /**
     * 播放远程视频的播放器
     */
    private IjkVideoView ijkVideoView;
    /**
     * 未打开远程视频之前显示的图标
     */
    private ImageView controlBackground;
    /**
     * 控制面板控件
     */
    private ControlPanel rockerControlPanel;
    /**
     * 设备连接命令通道
     */
    private Devices devices;
    /**
     * 无人机收发协议
     */
    private RxTxProtocol rxTxProtocol;
    private SoundPool mSoundPoll;// 声音池
    private int shutterSoundID;// 快门声音ID

    private FlightCommandConfirmationPopupWindows confirmationPopupWindows;
    private CalibrationConfirmationPopupWindows calibrationPopupWindows;

    private VerticalRangeSeekBar mMagnifySeekbar; // 放大调节 seekbar
    private Disposable countRecordTimeTask; // 录像计时
    private TextView mControlBarRecordTimeText; // 录像时间
    private TextView mControlBarMVRecordTimeText; // 录像时间 within mv

    /**
     * Speed level cycled 0, 1, 2 by switchSpeed. The stick listener maps it to coefficients 0.5,
     * 0.75 and 1 for yaw, roll and pitch, while the accelerator is never scaled.
     */
    private int speedState = 0;

    private HumanoidFollowerView humanoidFollowerView;
    private HumanoidFollowerHelper humanoidFollowerHelper;
    private FollowMeTipsPopupWindows followMeTipsPopupWindows;
    /**
     * Created in onCreate only when a device is connected. The follower's control callback reads
     * its yaw and pitch percentages so that manual stick input takes precedence over tracking
     * output.
     */
    private ControlListener controlListener;

    /**
     * Set once in onCreate from the IS_REMOTE_CONTROL extra and never changed afterwards.
     */
    private boolean isRemoteControl;

    private FilterChoosePopupWindows filterChoosePopupWindows;

    private ParticleEffectsChoosePopupWindows particleEffectsChoosePopupWindows;
    private ImageView receiveImg;
    private FrameLayout receiveImgContainer;
    private ProgressBar receiveImgProgress;
    /**
     * Placeholder view whose size and position setSketchpadSize copies onto the trajectory
     * sketchpad whenever trajectory drawing is shown together with the sticks.
     */
    private View droneTrajectorySketchpadBg;

    /**
     * Created lazily together with humanoidFollowerHelper the first time following is turned on;
     * it turns tracked-target rectangles into yaw and pitch values.
     */
    private KcfDroneController kcfDroneController;

    /**
     * 手势识别帮助类
     */
    private GestureReconizerHelper gestureReconizerHelper;

    /**
     * 是否处于主镜头
     */
    private boolean isMainCamera = true;
    
    /**
     * Camera index 0, 1 or 2, used only on the isYFW path of the switch-camera handler, where
     * index 0 also sets isMainCamera to true.
     */
    private int cameraType = 0;

    // 初始化布局
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeping the screen on stops the display from sleeping during flight. The window feature
        // request comes before setContentView, because a window feature cannot be requested once
        // content has been set.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideVirtualButtons();
        isRemoteControl = getIntent().getBooleanExtra(IS_REMOTE_CONTROL, false);
        // The two layouts must both supply every view id that initView looks up, since initView
        // runs unchanged for either choice.
        if (isRemoteControl) {
            setContentView(R.layout.activity_control_by_remote);
        } else {
            setContentView(R.layout.activity_control);
        }
        // initView must run first: the panel, seek bar and video view fields stay null until it
        // has looked them up.
        initView();
        // In both left-hand and right-hand mode the accelerator image is disabled and made fully
        // transparent, so it neither shows nor takes touches; the direction halves are left as the
        // panel builds them.
        rockerControlPanel.setCustomLayout(new ControlPanel.CustomLayoutAdapter() {
            @Override
            public void onLeftHandModeAcceleratorHalfPartLayout(ViewGroup parent, DroneRocker droneRocker, HorizontalSlider horizontalSlider, DroneTrajectorySketchpad droneTrajectorySketchpad, ImageView acceleratorView) {
                acceleratorView.setEnabled(false);
                acceleratorView.setAlpha(0.f);
            }

            @Override
            public void onRightHandModeAcceleratorHalfPartLayout(ViewGroup parent, DroneRocker droneRocker, HorizontalSlider horizontalSlider, DroneTrajectorySketchpad droneTrajectorySketchpad, ImageView acceleratorView) {
                acceleratorView.setEnabled(false);
                acceleratorView.setAlpha(0.f);
            }

            @Override
            public void onLeftHandModeDirectionHalfPartLayout(ViewGroup parent, DroneRocker droneRocker, HorizontalSlider horizontalSlider, VerticalSlider verticalSlider) {
            }

            @Override
            public void onRightHandModeDirectionHalfPartLayout(ViewGroup parent, DroneRocker droneRocker, HorizontalSlider horizontalSlider, VerticalSlider verticalSlider) {
            }
        });
        // Trajectory strokes are white, 3 dp wide (converted with dip2px) and kept inside the
        // sketchpad view.
        rockerControlPanel.getDroneTrajectorySketchpad().setCanDrawOutsideView(false);
        rockerControlPanel.getDroneTrajectorySketchpad().getPathPaint().setColor(Color.WHITE);
        rockerControlPanel.getDroneTrajectorySketchpad().getPathPaint().setStrokeWidth(dip2px(this, 3));
        // The sliders are hidden and the sticks may be moved. The sensor-control toggle later
        // switches movability off and on again, and person following does the same.
        rockerControlPanel.setSliderVisibility(View.INVISIBLE);
        rockerControlPanel.setRocketMovable(true);
        // Stored user preferences pick the hand mode and whether the accelerometer drives the
        // direction stick from the start.
        if (Constants.getIsRightHandMode(this)) {
            rockerControlPanel.setRightHandMode(true);
        }

        if (Constants.getIsGravitySensorControlMode(this)) {
            rockerControlPanel.turnOnTheAccelerometerController(true, null);
        }

        // Both popups are built once here and only shown or dismissed afterwards by the filter and
        // particle toggles.
        initFilterPopupWindows();
        initParticleSystemPopupWindows();
        // The seek bar value maps to magnification 1 + value / 10, so a value of 10 gives 2x and a
        // value of 1 gives 1.1x.
        mMagnifySeekbar.setProgress(1);
        mMagnifySeekbar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                ijkVideoView.setMagnification(1f + leftValue / 10f);
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });
        /**初始化声音池**/
        mSoundPoll = new SoundPool(100, AudioManager.STREAM_MUSIC, 0);
        shutterSoundID = mSoundPoll.load(this, R.raw.shutter, 0); // 加载快门声音

        // With no connected device, only a toast is shown: rxTxProtocol and controlListener stay
        // null, which is why later handlers check devices before touching the protocol.
        devices = DevicesUtil.getCurrentConnectDevices();
        if (devices == null) {
            Toast.makeText(this, getString(R.string.devices_not_connect), Toast.LENGTH_SHORT).show();
        } else {
            // Default stream quality 1 is chosen when the 1080P preview preference is set, and 2
            // otherwise.
            devices.getVideoCommunicator().setVideoDefaultQuality(Constants.getIs1080PPreview(this) ? 1 : 2); //画质初始化，根据用户需求的画质去设置
            // Once the stream is prepared, the placeholder image fades from opaque to transparent
            // over 1.5 s and is then set to GONE, so it no longer sits over the video.
            ijkVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    // 当远程视频开始播放后，淡出背景图
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1.f, 0.f);
                    alphaAnimation.setDuration(1500);
                    alphaAnimation.setFillAfter(true);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            controlBackground.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    controlBackground.startAnimation(alphaAnimation);
                }
            });

            // The protocol is looked up by name from the factory and wraps the device's RxTx
            // channel. It is created only here, so rxTxProtocol is non-null exactly when devices
            // is non-null.
            rxTxProtocol = RxTxProtocolFactory.createByName("OpticalFlowDroneProtocol", devices.getRxTxCommunicator());

            // Anonymous listener with its own state: the time the last 360-degree flip started and
            // the direction chosen for it, both read across calls.
            controlListener = new ControlListener() {
                long rollover360Time = 0;
                int rolloverDirection = 0;

                @Override
                public void onRockerAction(float yaw, float accelerator, int leftSliderPercentageX, int leftSliderPercentageY, float roll, float pitch, int rightSliderPercentageX, int rightSliderPercentageY, int leftBottomSliderPercentageX, int rightBottomSliderPercentageX) {
                    // For 500 ms after a flip starts, only the accelerator is forwarded. This
                    // keeps stick values from overwriting the flip's pitch or roll, and it also
                    // keeps rolloverDirection from being reset before the posted UI task reads it.
                    if (System.currentTimeMillis() - rollover360Time < 500) {
                        rxTxProtocol.setAccelerator(accelerator);
                        return;
                    }
                    rolloverDirection = 0;
                    // While the 360 toggle is armed, a stick deflection beyond 30 in any direction
                    // picks a flip: 1 forward, 2 back, 3 left, 4 right.
                    if (controlBar360Roll.isChecked()) {
                        // 俯
                        if (pitch > 30) {
                            rolloverDirection = 1;
                        }
                        // 仰
                        if (pitch < -30) {
                            rolloverDirection = 2;
                        }
                        // 左翻
                        if (roll < -30) {
                            rolloverDirection = 3;
                        }
                        // 右翻
                        if (roll > 30) {
                            // The tests run in order and later ones overwrite earlier ones, so
                            // roll wins over pitch. For example, pitch 40 with roll 35 gives
                            // direction 4.
                            rolloverDirection = 4;
                        }
                        if (rolloverDirection > 0) {
                            // The flip start time is stamped before the UI task is posted, so the
                            // following stick calls are already inside the 500 ms window.
                            rollover360Time = System.currentTimeMillis();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Both axes are zeroed first, then only the chosen axis is set
                                    // to plus or minus 100, so a flip never carries a leftover
                                    // value on the other axis.
                                    rxTxProtocol.setTurnOver360(true);
                                    rxTxProtocol.setPitch(0);
                                    rxTxProtocol.setRoll(0);
                                    if (rolloverDirection == 1) {
                                        rxTxProtocol.setPitch(100);
                                    }
                                    if (rolloverDirection == 2) {
                                        rxTxProtocol.setPitch(-100);
                                    }
                                    if (rolloverDirection == 3) {
                                        rxTxProtocol.setRoll(-100);
                                    }
                                    if (rolloverDirection == 4) {
                                        rxTxProtocol.setRoll(100);
                                    }
                                    // 设置翻转之后取消开关的 checked 状态
                                    controlBar360Roll.setChecked(false);
                                    // After 450 ms the flip flag and both axes are cleared. This
                                    // is inside the 500 ms window, so normal stick forwarding
                                    // resumes only after the flip is reset.
                                    controlBar360Roll.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            rxTxProtocol.setTurnOver360(false);
                                            rxTxProtocol.setPitch(0);
                                            rxTxProtocol.setRoll(0);
                                        }
                                    }, 450);
                                }
                            });
                            return;
                        }
                    }
                    // Example: with speedState 1 and yaw 80, the protocol receives 60, while the
                    // accelerator passes unchanged.
                    float speedCoefficient = 0.5f;
                    if (speedState == 1) {
                        speedCoefficient = 0.75f;
                    } else if (speedState == 2) {
                        speedCoefficient = 1f;
                    }
                    rxTxProtocol.setYaw(yaw * speedCoefficient);
                    rxTxProtocol.setAccelerator(accelerator);
                    rxTxProtocol.setRoll(roll * speedCoefficient);
                    rxTxProtocol.setPitch(pitch * speedCoefficient);
                }

                @Override
                public void onReplayTrackAction(float radius, float[] direction, int leftSliderPercentageX, int leftSliderPercentageY, int rightSliderPercentageX, int rightSliderPercentageY) {
                    // This scales the direction vector to length 75: r = 75 * |x| / sqrt(x^2 +
                    // y^2). For direction (3, 4), r = 45 and dy = 60. When x is 0 the float
                    // division gives infinity, so r is 0 and dy is 75.
                    float r = (float) (Math.sqrt(Math.pow(75, 2) / (1 + (Math.pow(direction[1], 2) / Math.pow(direction[0], 2)))));
                    // The y part is the rest of the length 75, so a vertical direction gives 75.
                    float dy = (float) Math.sqrt(Math.pow(75, 2) - Math.pow(r, 2));
                    // Roll takes the sign of x. Pitch is the negated y, so a direction with
                    // positive y (down the screen) gives negative pitch; (3, 4) becomes roll 45
                    // and pitch -60.
                    float dx = r * (direction[0] < 0 ? -1 : 1);
                    float controlY = dy * (direction[1] < 0 ? 1 : -1);
                    rxTxProtocol.setRoll(dx);
                    rxTxProtocol.setPitch(controlY);
                }

                @Override
                public void onReplayTrackActionCancel() {
                    // When trajectory replay is cancelled, roll and pitch return to 0, leaving yaw
                    // and accelerator as they were.
                    rxTxProtocol.setRoll(0);
                    rxTxProtocol.setPitch(0);
                }
            };
            // Without this registration the panel's stick, track and sensor input would never
            // reach the protocol.
            rockerControlPanel.setControlListener(controlListener);
        }
    }

    /**
     * 检测是否需要发送摇杆控制数据包给设备
     */
    private void checkIfNeedSendControlData() {
        // Decides whether the protocol keeps sending control packets on a timer. Only the
        // remote-control layout may stop sending, and only while neither stick toggle nor
        // following is checked. Otherwise packets go every 70 ms, or every 140 ms for XR872
        // devices.
        if (rxTxProtocol != null && devices != null) {
            if (isRemoteControl && !controlBarRocker.isChecked() && !controlBarRockerExtra.isChecked() && !controlBarHumanoidFollower.isChecked()) {
                rxTxProtocol.stopAutomaticTimingSend();
            } else {
                int intervalTime = 70;
                if (devices instanceof XR872Devices) {
                    intervalTime = 140;
                }
                rxTxProtocol.startAutomaticTimingSend(intervalTime);
            }
        }
    }

    /**
     * The listener below remembers the last chosen position, so tapping the same effect again
     * turns particles off. For example, tapping 2 then 2 clears the effect, and tapping 2 then 3
     * switches to effect 3.
     */
    private void initParticleSystemPopupWindows() {
        particleEffectsChoosePopupWindows = ParticleEffectsChoosePopupWindows.getDefaultParticleEffectsPopupWindows(this);
        particleEffectsChoosePopupWindows.setOnItemClickListener(new ParticleEffectsListAdapter.OnItemClickListener() {

            int lastPosition = -1;

            @Override
            public void onItemClick(View view, List<ParticleEffectsBean> dataList, int position) {
                if (position == lastPosition) {
                    lastPosition = -1;
                    ijkVideoView.setNoneParticleSystem();
                    return;
                }
                lastPosition = position;
                ijkVideoView.setParticleSystem(ControlActivity.this, dataList.get(position).getPlistFile(), dataList.get(position).getTextureResourceID());
            }
        });
    }

    /**
     * Choosing a filter applies it straight to the video view. The popup only shows or hides the
     * list; it never clears the filter.
     */
    private void initFilterPopupWindows() {
        filterChoosePopupWindows = FilterChoosePopupWindows.getDefaultFilterPopupWindows(this);
        filterChoosePopupWindows.setOnItemClickListener(new FilterListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, GPUImageFilter filter, int position) {
                ijkVideoView.setGPUFilter(filter);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideVirtualButtons();

        // The music label shows the chosen track name only while background-music mode is on.
        if (BGMPicker.isOpenBGMMode(getApplicationContext())) {
            controlBarMusicName.setText(BGMPicker.getBGMName(getApplicationContext()));
        } else {
            controlBarMusicName.setText(R.string.please_choose_bgm);
        }
        // One full turn every 3 s around the button centre at constant speed, repeated without
        // end. Any earlier animation is cleared first, since onResume runs on every return to the
        // screen.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(3000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatMode(RotateAnimation.RESTART);
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        controlBarMusicList.clearAnimation();
        controlBarMusicList.startAnimation(rotateAnimation);

        if (devices != null) {
            // Set before connect() so that the result of this connection attempt is delivered
            // here.
            devices.getCMDCommunicator().setConnectResultCallback(new ConnectResultCallback() {
                @Override
                public void onConnectSuccess(int result, String message) {
                    // 检测是否需要旋转视频，并直接执行旋转操作
                    if (Constants.getIsRotateVideo(ControlActivity.this)) {
                        // A pending video rotation from the stored preference is sent after 500
                        // ms, or 5000 ms for XR872 devices, with the stored 180-degree flag.
                        int delayTime = 500;
                        if (devices instanceof XR872Devices) {
                            delayTime = 5000;
                        }
                        controlBackground.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                devices.getCMDCommunicator().rotateVideo(true, 5, Constants.getIsRotateDegree180(getApplicationContext()), new CMDCommunicator.OnExecuteCMDResult() {
                                    @Override
                                    public void onResult(int result, String message) {
                                        // A non-negative result counts as success: the pending
                                        // flag is cleared and the stored 180-degree flag is
                                        // flipped, so the preferences match the new orientation.
                                        if (result >= 0) {
                                            Constants.setIsRotateVideo(getApplicationContext(), false);
                                            Constants.setIsRotateDegree180(getApplicationContext(), !Constants.getIsRotateDegree180(getApplicationContext()));
                                        }
                                    }
                                });
                            }
                        }, delayTime);
                    }
                }

                @Override
                public void onConnectFail(int result, String message) {
                }
            });
            devices.getCMDCommunicator().connect();
            // The render mode is set now, but the communicator, decoder choice, per-frame callback
            // and start() are applied 1 s later on the view's handler.
            ijkVideoView.setRender(0);
            ijkVideoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ijkVideoView.setVideoCommunicator(devices.getVideoCommunicator());
                    ijkVideoView.setUsingMediaCodec(true);
                    // Runs before each frame is drawn and sets the magnification coefficients from
                    // the stream size. 800x600 stretches Y by 1.333 (800 / 600), 240x320 stretches
                    // X by 1.333, and every other size uses 1 on both axes.
                    ijkVideoView.setBeforeDrawCallBack(new MultiFunctionRender.BeforeDrawCallback() {
                        @Override
                        public int beforeDrawFrame() {
                            // 800 X 600
                            if (ijkVideoView.getmVideoHeight() == 600 && ijkVideoView.getmVideoWidth() == 800) {
                                ijkVideoView.setMagnificationXCoefficient(1f);
                                ijkVideoView.setMagnificationYCoefficient(1.333f);
                            }
                            // 240 X 320
                            else if (ijkVideoView.getmVideoHeight() == 320 && ijkVideoView.getmVideoWidth() == 240) {
                                ijkVideoView.setMagnificationXCoefficient(1.333f);
                                ijkVideoView.setMagnificationYCoefficient(1f);
                            }
                            // 其他分辨率
                            else {
                                ijkVideoView.setMagnificationXCoefficient(1f);
                                ijkVideoView.setMagnificationYCoefficient(1f);
                            }
                            // Portrait streams, whose width is less than height, are turned -90
                            // degrees; all other streams use degree 0 through the two-argument
                            // overload.
                            if (ijkVideoView.getmVideoWidth() < ijkVideoView.getmVideoHeight()) {
                                ijkVideoView.setTextureDegree(-90);
                            } else {
                                ijkVideoView.setTextureDegree(0, 1);
                            }
                            return 0;
                        }
                    });
                    ijkVideoView.start();
                }
            }, 1000);
            // The data channel keeps retrying (-1 is passed for both reconnect counts), and
            // heartbeats carry a single 0 byte every 1000 ms. Timed control sending is then
            // started or stopped according to the toggles.
            rxTxProtocol.setSimpleDroneMsgCallback(simpleDroneMsgCallback);
            devices.getRxTxCommunicator().setShouldReconnectTimes(-1);
            devices.getRxTxCommunicator().setAutoReconnect(true, -1);
            devices.getRxTxCommunicator().connect();
            devices.getRxTxCommunicator().startSendHeartBeatPackage(1000, new byte[]{0});
            checkIfNeedSendControlData();
            // Device-side photo and record buttons are routed to the same handlers as the protocol
            // messages; onPause removes this listener again.
            devices.getCMDCommunicator().setOnRemoteCMDListener(onRemoteCMDListener);
        }
        // Any photo preview still showing from before the pause is hidden.
        receiveImgContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The stream stops on every pause, and onResume restarts it.
        ijkVideoView.stopPlayback();
        if (devices != null) {
            devices.getCMDCommunicator().disconnect();
            // Unchecking the record toggles in code does not run their handlers, because those act
            // only on a pressed button, so toggleRecord(false, false) is called directly to stop
            // the encoder, the timer and the music.
            controlBarRecordVideo.setChecked(false);
            controlBarMvRecordVideo.setChecked(false);
            rxTxProtocol.setSimpleDroneMsgCallback(null);
            toggleRecord(false, false);
            devices.getCMDCommunicator().setOnRemoteCMDListener(null);
        }
        // This programmatic uncheck skips toggleHumanoidFollower, but both frame callbacks test
        // the toggle's checked state, so frames stop being processed.
        controlBarHumanoidFollower.setChecked(false);
    }

    @Override
    public void finish() {
        // Only finish stops timed sending, the heartbeat and the data channel. onPause leaves them
        // running, so the drone link survives, for example, a visit to the album or the music
        // picker.
        super.finish();
        if (devices != null) {
            rxTxProtocol.stopAutomaticTimingSend();
            devices.getRxTxCommunicator().stopSendHeartBeatPackage();
            devices.getRxTxCommunicator().disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        // The sound pool made in onCreate is released with the screen.
        mSoundPoll.release();
        super.onDestroy();
    }

    // 初始化布局变量
    private void initView() {
        // Looks up every bar control. Buttons and the gesture-tips view get onClick, and most
        // toggles get onCheckedChanged; controlBarClose, though a ToggleButton, is handled in
        // onClick. The video view, placeholder, panel, sketchpad background, seek bar, follower
        // view, photo preview and timer texts are only stored.
        controlBarDefault = findViewById(R.id.control_bar_default);
        controlBarMVGroup = findViewById(R.id.control_bar_mv_group);
        controlBarMenuLayout = findViewById(R.id.control_bar_menu_layout);

        controlBarBackButton = findViewById(R.id.control_bar_back_button);
        controlBarBackButton.setOnClickListener(this);

        controlBarSwitchCamera = findViewById(R.id.control_bar_switch_camera);
        controlBarSwitchCamera.setOnClickListener(this);

        controlBarMV = findViewById(R.id.control_bar_mv);
        controlBarMV.setOnClickListener(this);

        controlBarAlbum = findViewById(R.id.control_bar_album);
        controlBarAlbum.setOnClickListener(this);

        controlBarTakeoff = findViewById(R.id.control_bar_takeoff);
        controlBarTakeoff.setOnClickListener(this);
        controlBarLand = findViewById(R.id.control_bar_land);
        controlBarLand.setOnClickListener(this);

        controlBarMenu = findViewById(R.id.control_bar_menu);
        controlBarMenu.setOnCheckedChangeListener(this);

        controlBarSpeed = findViewById(R.id.control_bar_speed);
        controlBarSpeed.setOnClickListener(this);

        controlBarTakePicture = findViewById(R.id.control_bar_take_picture);
        controlBarTakePicture.setOnClickListener(this);

        controlBarRecordVideo = findViewById(R.id.control_bar_record_video);
        controlBarRecordVideo.setOnCheckedChangeListener(this);

        controlBarRocker = findViewById(R.id.control_bar_rocker);
        controlBarRocker.setOnCheckedChangeListener(this);

        controlBarScale = findViewById(R.id.control_bar_scale);
        controlBarScale.setOnCheckedChangeListener(this);

        controlBarFilter = findViewById(R.id.control_bar_filter);
        controlBarFilter.setOnCheckedChangeListener(this);

        controlBarGesture = findViewById(R.id.control_bar_gesture);
        controlBarGesture.setOnCheckedChangeListener(this);

        controlBarTrack = findViewById(R.id.control_bar_track);
        controlBarTrack.setOnCheckedChangeListener(this);

        controlBarVrMode = findViewById(R.id.control_bar_vr_mode);
        controlBarVrMode.setOnCheckedChangeListener(this);
        controlBarVrModeExtra = findViewById(R.id.control_bar_vr_mode_extra);
        controlBarVrModeExtra.setOnCheckedChangeListener(this);
        controlBarRev = findViewById(R.id.control_bar_rev);
        controlBarRev.setOnClickListener(this);

        controlBarHeadless = findViewById(R.id.control_bar_headless);
        controlBarHeadless.setOnCheckedChangeListener(this);

        controlBarCoolVideo = findViewById(R.id.control_bar_cool_video);
        controlBarCoolVideo.setOnCheckedChangeListener(this);

        controlBarMvScale = findViewById(R.id.control_bar_mv_scale);
        controlBarMvScale.setOnCheckedChangeListener(this);

        controlBarMvFilter = findViewById(R.id.control_bar_mv_filter);
        controlBarMvFilter.setOnCheckedChangeListener(this);

        controlBarMvAlbum = findViewById(R.id.control_bar_mv_album);
        controlBarMvAlbum.setOnClickListener(this);

        controlBarRockerExtra = findViewById(R.id.control_bar_rocker_extra);
        controlBarRockerExtra.setOnCheckedChangeListener(this);

        controlBarMusicList = findViewById(R.id.control_bar_music_list);
        controlBarMusicList.setOnClickListener(this);
        controlBarMusicName = findViewById(R.id.control_bar_music_name);
        controlBarMusicName.setOnClickListener(this);
        controlBarClose = findViewById(R.id.control_bar_close);
        controlBarClose.setOnClickListener(this);

        controlBarMvTakePicture = findViewById(R.id.control_bar_mv_take_picture);
        controlBarMvTakePicture.setOnClickListener(this);

        controlBarMvRecordVideo = findViewById(R.id.control_bar_mv_record_video);
        controlBarMvRecordVideo.setOnCheckedChangeListener(this);

        ijkVideoView = findViewById(R.id.ijk_video_view);
        controlBackground = findViewById(R.id.control_background);
        rockerControlPanel = findViewById(R.id.rocker_control_panel);
        droneTrajectorySketchpadBg = findViewById(R.id.drone_trajectory_sketchpad_bg);

        mControlBarCalibrate = findViewById(R.id.control_bar_calibrate);
        mControlBarCalibrate.setOnClickListener(this);
        mControlBarSupport = findViewById(R.id.control_bar_support);
        mControlBarSupport.setOnClickListener(this);
        mControlBarStop = findViewById(R.id.control_bar_stop);
        mControlBarStop.setOnClickListener(this);
        mMagnifySeekbar = findViewById(R.id.magnify_seekbar);
        humanoidFollowerView = findViewById(R.id.humanoid_follower_view);
        controlBarHumanoidFollower = findViewById(R.id.control_bar_humanoid_follower);
        controlBarHumanoidFollower.setOnCheckedChangeListener(this);
        receiveImg = findViewById(R.id.receive_img);
        receiveImgProgress = findViewById(R.id.receive_img_progress);
        receiveImgContainer = findViewById(R.id.receive_img_container);
        mControlBarRecordTimeText = findViewById(R.id.control_bar_record_time_text);
        mControlBarMVRecordTimeText = findViewById(R.id.control_bar_mv_record_time_text);
        mControlGestureTips = findViewById(R.id.control_bar_gesture_tips);
        mControlGestureTips.setOnClickListener(this);
        mControlBarSensorControl = findViewById(R.id.control_bar_sensor_control);
        mControlBarSensorControl.setOnCheckedChangeListener(this);
        controlBar360Roll = findViewById(R.id.control_bar_360_roll);
        controlBar360Roll.setOnCheckedChangeListener(this);

    }

    /**
     * Rotation state sent by the flip-image button. It starts false on every launch and is
     * separate from the stored rotation preferences used on connect.
     */
    private boolean isReversal;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (devices != null) {
            // The network dialog check runs only when a device was found in onCreate.
            NetworkUtils.checkIfNeedShowDialog(ControlActivity.this);
        }
    }

    // 按钮监听事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.control_bar_back_button://返回键
                finish();
                break;
            case R.id.control_bar_switch_camera://切换镜头
                // When the local IP matches isYFW, the index cycles 0, 1, 2, 0 and is sent as a
                // camera number; for example 2 wraps to 0, which makes isMainCamera true. Any
                // other device toggles between main and secondary camera.
                if (devices != null) {
                    if (isYFW()) {
                        cameraType++;
                        if (cameraType > 2) {
                            cameraType = 0;
                        }
                        isMainCamera = cameraType == 0;
                        ((MR100CMDCommunicator) devices.getCMDCommunicator()).switchCameraYFW(false, 3, cameraType, null);
                        break;
                    }
                    isMainCamera = !isMainCamera;
                    devices.getCMDCommunicator().switchCamera(true, 5, isMainCamera, null);
                }
                break;
            case R.id.control_bar_mv://切换到MV模式
                // MV mode only swaps the visible bar; the recording, filter and scale toggles stay
                // mirrored between the two bars.
                controlBarMVGroup.setVisibility(View.VISIBLE);
                controlBarDefault.setVisibility(View.INVISIBLE);
                break;
            case R.id.control_bar_album://开启相册
            case R.id.control_bar_mv_album://开启相册 within mv
                startActivity(new Intent(this, MediaSelectActivity.class));
                break;
            case R.id.control_bar_takeoff: //起飞
                // Takeoff and landing only open a confirmation popup; the protocol flags are set
                // in its confirm callback.
                showTakeoffPopupWindows();
                break;
            case R.id.control_bar_land: //降落
                showLandingPopupWindows();
                break;
            case R.id.control_bar_mv_take_picture:
            case R.id.control_bar_take_picture://拍照
                // MR100 主镜头从设备接收照片
                if (devices instanceof MR100Devices && isMainCamera) {
                    receivePhoto();
                } else {
                    takePhoto();
                }
                mSoundPoll.play(shutterSoundID, 1, 1, 0, 0, 1);
                break;
            case R.id.control_bar_speed://速度调节
                switchSpeed();
                break;
            case R.id.control_bar_rev: //图片翻转
                if (devices != null) {
                    // Each press inverts the flag and sends it; the result is only logged, and the
                    // flag is not rolled back on failure.
                    isReversal = !isReversal;
                    devices.getCMDCommunicator().rotateVideo(true, 5, isReversal, new CMDCommunicator.OnExecuteCMDResult() {
                        @Override
                        public void onResult(int result, String message) {
                            Log.e(TAG, "onResult: " + result);
                        }
                    });
                }
                break;
            case R.id.control_bar_calibrate:
                showCalibraDialog();
                break;
            case R.id.control_bar_stop:
                // The emergency-stop flag is set without a confirmation popup.
                if (devices != null) {
                    rxTxProtocol.setEmergencyStop(true);
                }
                break;

            case R.id.control_bar_music_list:
            case R.id.control_bar_music_name:
                BGMPicker.launchMusicChooseActivity(this);
                break;

            case R.id.control_bar_close:
                // Turning toggles off in code skips their handlers because of the isPressed guard,
                // so every open popup is dismissed here explicitly when leaving MV mode.
                controlBarMVGroup.setVisibility(View.INVISIBLE);
                controlBarDefault.setVisibility(View.VISIBLE);
                if (controlBarCoolVideo.isChecked()) {
                    controlBarCoolVideo.setChecked(false);
                    showParticleSystemPopupWindows(false);
                }
                if (controlBarMvFilter.isChecked()) {
                    controlBarMvFilter.setChecked(false);
                    showFilterPopupWindows(false);
                }
                if (controlBarFilter.isChecked()) {
                    controlBarFilter.setChecked(false);
                    showFilterPopupWindows(false);
                }
                break;

            case R.id.control_bar_support:
                startActivity(new Intent(this, ContactUsActivity.class));
                break;

            case R.id.control_bar_gesture_tips:
                // Tapping the tips hides them, while gesture recognition stays on.
                mControlGestureTips.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Many cases act only when buttonView.isPressed(), meaning the change came from a touch.
        // Programmatic setChecked calls used to mirror a toggle onto its twin re-enter this method
        // but then do nothing, which keeps the mirroring from looping.
        switch (buttonView.getId()) {
            case R.id.control_bar_menu://菜单
                if (isChecked) {
                    controlBarMenuLayout.setVisibility(View.VISIBLE);
                } else {
                    controlBarMenuLayout.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.control_bar_scale://放大功能
            case R.id.control_bar_mv_scale://放大功能 within mv
                // Both scale toggles are set to the pressed one's state so the two bars agree, and
                // the seek bar is shown only while scaling is on.
                if (buttonView.isPressed()) {
                    controlBarScale.setChecked(isChecked);
                    controlBarMvScale.setChecked(isChecked);
                    mMagnifySeekbar.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                }
                break;

            case R.id.control_bar_mv_filter:
            case R.id.control_bar_filter://滤镜功能
                // Filters and particle effects exclude each other: turning filters on or off also
                // closes the particle popup and unchecks its toggle.
                if (buttonView.isPressed()) {
                    controlBarFilter.setChecked(isChecked);
                    controlBarMvFilter.setChecked(isChecked);
                    showFilterPopupWindows(isChecked);
                    if (controlBarCoolVideo.isChecked()) {
                        controlBarCoolVideo.setChecked(false);
                        showParticleSystemPopupWindows(false);
                    }
                }
                break;
            case R.id.control_bar_cool_video: // 粒子特效
                if (buttonView.isPressed()) {
                    // Opening particle effects closes the filter popup and unchecks both filter
                    // toggles.
                    showParticleSystemPopupWindows(isChecked);
                    if (controlBarMvFilter.isChecked()) {
                        controlBarMvFilter.setChecked(false);
                        showFilterPopupWindows(false);
                    }
                    if (controlBarFilter.isChecked()) {
                        controlBarFilter.setChecked(false);
                        showFilterPopupWindows(false);
                    }
                }
                break;
            case R.id.control_bar_record_video://录像键
                // The default bar never records with background music. The MV bar's toggle passes
                // the background-music mode, and each mirrors its state onto the other.
                if (buttonView.isPressed()) {
                    toggleRecord(isChecked, false);
                    controlBarMvRecordVideo.setChecked(buttonView.isChecked());
                }
                break;
            case R.id.control_bar_mv_record_video://录像键 within mv
                if (buttonView.isPressed()) {
                    toggleRecord(isChecked, BGMPicker.isOpenBGMMode(this));
                    controlBarRecordVideo.setChecked(buttonView.isChecked());
                }
                break;
            case R.id.control_bar_rocker://遥控器摇杆开关
                if (buttonView.isPressed()) {
                    // Stick visibility is mirrored onto the extra bar, and timed sending is
                    // re-evaluated because the stick toggles count in checkIfNeedSendControlData.
                    rockerControlPanel.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                    controlBarRockerExtra.setChecked(isChecked);
                    checkIfNeedSendControlData();
                    // The sketchpad background shows only while both the sticks and trajectory
                    // drawing are on, and the sketchpad is then fitted onto it.
                    boolean toShow = controlBarTrack.isChecked() && isChecked;
                    droneTrajectorySketchpadBg.setVisibility(toShow ? View.VISIBLE : View.INVISIBLE);
                    if (toShow) {
                        setSketchpadSize();
                    }
                }
                break;
            case R.id.control_bar_rocker_extra://遥控器摇杆开关 within extra bar
                if (buttonView.isPressed()) {
                    rockerControlPanel.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                    controlBarRocker.setChecked(isChecked);
                    checkIfNeedSendControlData();
                }
                break;
            case R.id.control_bar_track://轨迹功能开关
                // Trajectory drawing and sensor control exclude each other. This case has no
                // isPressed guard, so unchecking the other toggle in code runs that toggle's
                // handler and its cleanup too.
                rockerControlPanel.showTrajectorySketchpad(isChecked, null);
                if (isChecked && mControlBarSensorControl.isChecked()) {
                    mControlBarSensorControl.setChecked(false);
                }
                if (controlBarRocker.isChecked()) {
                    droneTrajectorySketchpadBg.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                    if (isChecked) {
                        setSketchpadSize();
                    }
                }
                break;
            case R.id.control_bar_sensor_control:
                // In sensor mode the direction stick is fixed and gets sensor-specific background
                // and midpoint drawables; turning it off makes the stick movable again and
                // restores the normal drawables.
                rockerControlPanel.turnOnTheAccelerometerController(isChecked, null);
                if (isChecked) {
                    if (controlBarTrack.isChecked()) {
                        controlBarTrack.setChecked(false);
                    }
                    rockerControlPanel.setRocketMovable(false);
                    rockerControlPanel.getDirectionRocker().setRockerBackground(R.drawable.rocker_sensor_control_bg);
                    rockerControlPanel.getDirectionRocker().setMidpoint(R.drawable.rocker_sensor_control_midpoint);
                } else {
                    rockerControlPanel.setRocketMovable(true);
                    rockerControlPanel.getDirectionRocker().setRockerBackground(R.drawable.direction_rocker_background);
                    rockerControlPanel.getDirectionRocker().setMidpoint(R.drawable.rocker_midpoint);
                }
                break;
            case R.id.control_bar_headless://Headless 模式开关
                // Headless mode is sent only when a device, and so the protocol, exists.
                if (devices != null) {
                    rxTxProtocol.setHeadless(isChecked);
                }
                break;
            case R.id.control_bar_vr_mode://VR眼镜模式开关
            case R.id.control_bar_vr_mode_extra:
                // Only a touch changes the layout: the default bar is hidden and the VR extra
                // toggle is shown while VR mode is on. The two toggles are then synced; the
                // inequality tests end the re-entrant calls once both match.
                if (buttonView.isPressed()) {
                    controlBarDefault.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
                    controlBarVrModeExtra.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                    ijkVideoView.setVRMode(isChecked);
                }
                if (controlBarVrMode.isChecked() != isChecked) {
                    controlBarVrMode.setChecked(isChecked);
                }
                if (controlBarVrModeExtra.isChecked() != isChecked) {
                    controlBarVrModeExtra.setChecked(isChecked);
                }
                break;
            case R.id.control_bar_gesture://手势识别功能开关
                // Gesture recognition is refused while following is on, because both use the video
                // view's single frame callback. The toggle is reset and the method returns before
                // any other change.
                if (isChecked && buttonView.isPressed() && controlBarHumanoidFollower.isChecked()) {
                    Toast.makeText(this, getString(R.string.please_close_humanoid_follower_mode), Toast.LENGTH_SHORT).show();
                    controlBarGesture.setChecked(false);
                    return;
                }
                toggleGesture(isChecked);
                mControlGestureTips.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                break;
            case R.id.control_bar_humanoid_follower:
                // Following is refused while gesture recognition is on, for the same shared frame
                // callback.
                if (isChecked && buttonView.isPressed() && controlBarGesture.isChecked()) {
                    Toast.makeText(this, getString(R.string.please_close_gesture_recognition), Toast.LENGTH_SHORT).show();
                    controlBarHumanoidFollower.setChecked(false);
                    return;
                }
                if (buttonView.isPressed()) {
                    // Turning following on is held back: the toggle is unchecked and the tips
                    // popup is shown, and only its confirm callback checks the toggle and starts
                    // following.
                    if (isChecked) {
                        controlBarHumanoidFollower.setChecked(false);
                        if (followMeTipsPopupWindows == null) {
                            followMeTipsPopupWindows = new FollowMeTipsPopupWindows(this);
                            followMeTipsPopupWindows.setConfirmCallback(new FollowMeTipsPopupWindows.OnConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    // The callback is created only once, with the popup, and it
                                    // captures isChecked from that first time, which is always
                                    // true because this branch runs only for a check.
                                    controlBarHumanoidFollower.setChecked(isChecked);
                                    toggleHumanoidFollower(isChecked);
                                }
                            });
                        }
                        followMeTipsPopupWindows.showAtLocation(controlBarTakeoff, Gravity.CENTER, 0, 0);
                    } else {
                        // Turning following off takes effect at once, followed by a toast.
                        toggleHumanoidFollower(isChecked);
                        Toast.makeText(this, getString(R.string.exit_humanoid_follower), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The sketchpad takes the background view's laid-out width, height and position, so it is
     * fitted only when the background has real dimensions.
     */
    private void setSketchpadSize() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rockerControlPanel.getDroneTrajectorySketchpad().getLayoutParams();
        layoutParams.width = droneTrajectorySketchpadBg.getWidth();
        layoutParams.height = droneTrajectorySketchpadBg.getHeight();
        rockerControlPanel.getDroneTrajectorySketchpad().setX(droneTrajectorySketchpadBg.getX());
        rockerControlPanel.getDroneTrajectorySketchpad().setY(droneTrajectorySketchpadBg.getY());
        rockerControlPanel.getDroneTrajectorySketchpad().setLayoutParams(layoutParams);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can return with the system bars visible, for example after a popup or dialog
        // closes, so immersive mode is reapplied.
        if (hasFocus) {
            hideVirtualButtons();
        }
    }

    /**
     * The helper and its callbacks are built once and reused; turning recognition off only removes
     * the frame callback, leaving the helper in place.
     */
    private void toggleGesture(boolean isChecked) {
        if (isChecked) {
            if (gestureReconizerHelper == null) {
                gestureReconizerHelper = new GestureReconizerHelper(this, new GestureReconizerHelper.ReconizeResultCallback() {
                    @Override
                    public void photo() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // performClick runs onClick, so a recognised photo gesture takes
                                // the same path as a tap, and the pressed background is shown for
                                // 500 ms.
                                controlBarTakePicture.performClick();
                                controlBarTakePicture.setBackgroundResource(R.drawable.control_bar_take_picture_pressed);
                                controlBarTakePicture.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        controlBarTakePicture.setBackgroundResource(R.drawable.control_bar_take_picture);
                                    }
                                }, 500);
                            }
                        });
                    }

                    @Override
                    public void video() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // performClick flips the toggle, but its checked handler skips the
                                // unpressed button, so toggleRecord is called explicitly.
                                // Background music is used only when music mode is on and the MV
                                // bar is visible.
                                controlBarRecordVideo.performClick();
                                toggleRecord(controlBarRecordVideo.isChecked(), BGMPicker.isOpenBGMMode(getApplicationContext()) && controlBarMVGroup.getVisibility() == View.VISIBLE);
                            }
                        });
                    }
                });
            }
            // The helper is given a 500 ms animation delay and a 2500 ms restart delay.
            gestureReconizerHelper.setAnimDelayMillis(500);
            gestureReconizerHelper.setRestartDelayTime(2500);
            ijkVideoView.setOnFrameByteBufferCallBack(new MultiFunctionRender.OnFrameBufferCallback() {
                @Override
                public int onFrameBuffer(ByteBuffer buffer) {
                    if (gestureReconizerHelper != null && controlBarGesture.isChecked()) {
                        // A 640x480 ARGB_8888 bitmap holds 640 * 480 * 4 = 1,228,800 bytes. The
                        // callback is registered with the same 640, 480 size, and
                        // copyPixelsFromBuffer throws if the buffer is smaller.
                        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buffer);
                        Matrix matrix = new Matrix();
                        // Scaling x by -1 and then rotating 180 degrees maps a point (x, y) to (x,
                        // -y), a vertical flip. createBitmap shifts the result back into range, so
                        // the frame reaches the recognizer flipped top to bottom.
                        matrix.postScale(-1, 1);
                        matrix.postRotate(-180);
                        Bitmap uprightBitmap = Bitmap.createBitmap(bitmap, 0, 0, 640, 480, matrix, true);
                        gestureReconizerHelper.process(getApplicationContext(), uprightBitmap, 0.2f);
                    }
                    return 20;
                }
            }, 640, 480);
        } else {
            // Passing null with a 0 size detaches the frame callback, which also removes one
            // installed by following, since there is only one slot.
            ijkVideoView.setOnFrameByteBufferCallBack(null, 0, 0);
        }
    }

    /**
     * True when the phone's local IP address contains the prefix 192.168.218.; this picks the
     * three-camera switch path.
     */
    private boolean isYFW() {
        return DevicesUtil.getLocalIpAddress(this).contains("192.168.218.");
    }

    private void toggleHumanoidFollower(boolean isChecked) {
        // Timed sending is re-evaluated first because following counts as a reason to keep sending
        // in remote-control mode.
        checkIfNeedSendControlData();
        if (isChecked) {
            rockerControlPanel.setRocketMovable(false);
            // The helper and controller are created once. The controller gets a reference rect
            // size of 0.3 with 0.07 allowed variation, forward/backward speed 25, rotation speed
            // 20 and centre-line variation 0.2.
            if (humanoidFollowerHelper == null) {
                humanoidFollowerHelper = new HumanoidFollowerHelper(this, humanoidFollowerView);
                kcfDroneController = new KcfDroneController();
                kcfDroneController.setReferenceRectSize(0.3);
                kcfDroneController.setRectSizeAllowableVariation(0.07);
                kcfDroneController.setForwardAndBackwardSpeed(25);
                kcfDroneController.setRotationAxisSpeed(20);
                kcfDroneController.setCenterLineAllowableVariation(0.2);
                humanoidFollowerHelper.setOnHumanRectChangedListener(new HumanoidFollowerHelper.OnHumanRectChangedListener() {
                    @Override
                    public void onChooseTarget(float[] rect) {
                    }

                    @Override
                    public void onTrackTarget(float[] rect) {
                        // Each tracked rectangle updates the controller; a lost target passes null
                        // to it.
                        kcfDroneController.updateTargetRect(rect);
                    }

                    @Override
                    public void onLoseTarget(boolean escape) {
                        kcfDroneController.updateTargetRect(null);
                        // When escape is true, the loss is silent; otherwise a toast asks the user
                        // to choose a new target.
                        if (escape) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ControlActivity.this, getString(R.string.lose_track_target_please_rechoose), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
            // Same flip as for gestures, on a 320x240 frame of 320 * 240 * 4 = 307,200 bytes. This
            // callback replaces any other frame callback on the view.
            ijkVideoView.setOnFrameByteBufferCallBack(new MultiFunctionRender.OnFrameBufferCallback() {
                @Override
                public int onFrameBuffer(ByteBuffer buffer) {
                    if (humanoidFollowerHelper != null && controlBarHumanoidFollower.isChecked()) {
                        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buffer);
                        Matrix matrix = new Matrix();
                        matrix.postScale(-1, 1);
                        matrix.postRotate(-180);
                        Bitmap uprightBitmap = Bitmap.createBitmap(bitmap, 0, 0, 320, 240, matrix, true);
                        humanoidFollowerHelper.process(uprightBitmap);
                    }
                    return 0;
                }
            }, 320, 240);
            kcfDroneController.setOnControlDataCallBack(new KcfDroneController.OnControlDataCallBack() {
                @Override
                public void onControlData(int dx, int dy) {
                    // Tracking output drives yaw and pitch only while the stick's yaw and pitch
                    // percentages are both 0, so any manual deflection overrides following.
                    if (rxTxProtocol != null && controlListener.getYawControlPercentage() == 0 && controlListener.getPitchControlPercentage() == 0) {
                        rxTxProtocol.setYaw(dx);
                        rxTxProtocol.setPitch(dy);
                    }
                }
            });
        } else {
            // The sticks become movable again, frames stop, the helper leaves its mode and the
            // controller's output is detached; the helper objects are kept for reuse.
            rockerControlPanel.setRocketMovable(true);
            ijkVideoView.setOnFrameByteBufferCallBack(null, 0, 0);
            humanoidFollowerHelper.exitCurrentMode();
            kcfDroneController.setOnControlDataCallBack(null);
        }
    }

    /**
     * Dismissing is always requested, while showing is skipped if the popup is already up, so
     * mirrored toggles cannot open it twice.
     */
    private void showFilterPopupWindows(boolean isChecked) {
        if (!isChecked) {
            filterChoosePopupWindows.dismiss();
        } else if (!filterChoosePopupWindows.isShowing()) {
            filterChoosePopupWindows.show(controlBarFilter);
        }
    }

    private void showParticleSystemPopupWindows(boolean isChecked) {
        if (!isChecked) {
            particleEffectsChoosePopupWindows.dismiss();
        } else if (!particleEffectsChoosePopupWindows.isShowing()) {
            // The particle popup is anchored on the default bar's filter toggle, the same anchor
            // the filter popup uses.
            particleEffectsChoosePopupWindows.show(controlBarFilter);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each new touch reapplies immersive mode, because the system bars can return after a
        // swipe and stay visible.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            hideVirtualButtons();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 全屏显示/隐藏虚拟按键
     */
    private void hideVirtualButtons() {
        // Hides the navigation and status bars and lays content out behind them with a stable
        // layout, in non-sticky immersive mode.
        int ui = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        this.getWindow().getDecorView().setSystemUiVisibility(ui);
    }

    private void switchSpeed() {
        // Cycles 0, 1, 2, 0, and the image level shows the current state; for example, level 2
        // wraps to 0, which gives coefficient 0.5.
        speedState++;
        if (speedState >= 3) {
            speedState = 0;
        }
        controlBarSpeed.setImageLevel(speedState);
    }

    /**
     * Protocol messages from the drone are applied on the UI thread, because every handler changes
     * views.
     */
    private final SimpleDroneMsgCallback simpleDroneMsgCallback = new SimpleDroneMsgCallback() {
        @Override
        public void didRecvTakePhotoCmd() {
            // 收到设备拍照指令，播放拍照按键动画，执行拍照操作
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The device photo command reuses the button's own click path, so it also
                    // chooses between receiving the file and capturing a frame, and it plays the
                    // shutter sound.
                    controlBarTakePicture.performClick();
                    controlBarTakePicture.setBackgroundResource(R.drawable.control_bar_take_picture_pressed);
                    controlBarTakePicture.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            controlBarTakePicture.setBackgroundResource(R.drawable.control_bar_take_picture);
                        }
                    }, 500);
                }
            });
        }

        @Override
        public void didRecvRecordStartCmd() {
            // 收到设备录像指令，切换录像按键状态，执行录像操作
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controlBarRecordVideo.setChecked(true);
                    controlBarMvRecordVideo.setChecked(true);
                    // Both record toggles are set before recording starts, and background music is
                    // used only when music mode is on and the MV bar is visible.
                    toggleRecord(true, BGMPicker.isOpenBGMMode(getApplicationContext()) && controlBarMVGroup.getVisibility() == View.VISIBLE);
                }
            });
        }

        @Override
        public void didRecvRecordStopCmd() {
            // 收到设备停止录像指令，切换录像按键状态，停止录像
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controlBarRecordVideo.setChecked(false);
                    controlBarMvRecordVideo.setChecked(false);
                    // Stopping never uses background music; the merge is decided by toggleRecord's
                    // start call.
                    toggleRecord(false, false);
                }
            });
        }

        @Override
        public void onBatteryLevel(int level, float voltage) {
        }
    };

    /**
     * 收到设备发来的远程拍照/录像指令
     */
    private final CMDCommunicator.OnRemoteCMDListener onRemoteCMDListener = new CMDCommunicator.OnRemoteCMDListener() {
        @Override
        public void onRemoteTakePhoto() {
            simpleDroneMsgCallback.didRecvTakePhotoCmd();
        }

        @Override
        public void onRemoteStartRecord() {
            simpleDroneMsgCallback.didRecvRecordStartCmd();
        }

        @Override
        public void onRemoteStopRecord() {
            simpleDroneMsgCallback.didRecvRecordStopCmd();
        }
    };

    /**
     * A receive callback is installed, and then the device is asked to send its photo. The
     * callback reports progress many times and fires once more with finish set and the saved file
     * name.
     */
    private void receivePhoto() {
        if (devices != null) {
            CMDCommunicator cmdCommunicator = devices.getCMDCommunicator();
            cmdCommunicator.setReceiveRemotePhotoCallback(new CMDCommunicator.OnReceiveRemotePhotoCallback() {
                @Override
                public String generatePhotoFileName() {
                    return Constants.generatePicName(Constants.getPhotoPath(getApplicationContext()));
                }

                @Override
                public void onReceive(int progress, boolean finish, final String photoFileName) {
                    // When the MR100 app_flag's first byte is 1, the finished file is rescaled to
                    // 4096x2160. This runs on the callback's thread, before the UI task, so the
                    // preview loads the rescaled file.
                    if (finish && cmdCommunicator instanceof MR100CMDCommunicator) {
                        byte[] appFlag = ((MR100CMDCommunicator) cmdCommunicator).app_flag;
                        if (appFlag != null && appFlag.length >= 1 && appFlag[0] == 1) {
                            resizeJPG(photoFileName, 4096, 2160);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The preview container and progress bar appear on the first progress
                            // report, and any fade still running from an earlier photo is cleared.
                            if (receiveImgContainer.getVisibility() != View.VISIBLE) {
                                receiveImgContainer.setVisibility(View.VISIBLE);
                                receiveImgProgress.setVisibility(View.VISIBLE);
                                receiveImgContainer.clearAnimation();
                            }
                            receiveImg.setImageDrawable(null);
                            receiveImgProgress.setProgress(progress);
                            if (finish) {
                                receiveImgProgress.setVisibility(View.INVISIBLE);
                                // Glide skips both memory and disk caches here, so it always
                                // decodes the file as it is now on disk.
                                Glide.with(ControlActivity.this).applyDefaultRequestOptions(new RequestOptions().dontAnimate().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).load(photoFileName).into(receiveImg);
                                MyMediaScannerConnection.scanFile(ControlActivity.this, new String[]{photoFileName}, null, null);
                                // After the file is added to the media store, the preview fades
                                // from 1 to 0.2 over 3 s and is then hidden.
                                AlphaAnimation alphaAnimation = new AlphaAnimation(1.f, 0.2f);
                                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        receiveImgContainer.clearAnimation();
                                        receiveImgContainer.setVisibility(View.INVISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                alphaAnimation.setDuration(3000);
                                alphaAnimation.setFillAfter(true);
                                receiveImgContainer.startAnimation(alphaAnimation);
                            }
                        }
                    });
                }
            });
            cmdCommunicator.sendReceiveRemotePhotoCMD();
        }
    }

    /**
     * Scales to exactly width x height without keeping the aspect ratio; for example, a 1920x1080
     * source is scaled by 2.133 on x and 2.0 on y. If decoding fails, the file is left untouched.
     */
    private void resizeJPG(String photoFileName, int width, int height) {
        Bitmap originBitmap = BitmapFactory.decodeFile(photoFileName);
        if (originBitmap != null) {
            float scaleWidth = ((float) width) / originBitmap.getWidth();
            float scaleHeight = ((float) height) / originBitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            Bitmap resizeBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
            File jpgFile = new File(photoFileName);
            // The original file is deleted and recreated, then written as JPEG at quality 95. The
            // bitmaps are recycled only when writing completes without an exception.
            jpgFile.delete();
            try {
                jpgFile.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(jpgFile);
                resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                originBitmap.recycle();
                resizeBitmap.recycle();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void takePhoto() {
        // Nothing is captured unless the stream is playing. The success toast is shown before
        // capture, without waiting for the result.
        if (!ijkVideoView.isPlaying()) {
            return;
        }
        Toast.makeText(this, R.string.take_photo_successful, Toast.LENGTH_SHORT).show();

        int videoWidth = 1280;
        int videoHeight = 720;
        // The size falls back to 1280x720 until the stream reports a width, and is then overridden
        // by device type: 640x480 for MR100 and 1920x1080 for XR872.
        if (ijkVideoView.getmVideoWidth() > 0) {
            videoWidth = ijkVideoView.getmVideoWidth();
            videoHeight = ijkVideoView.getmVideoHeight();
        }

        if (devices instanceof MR100Devices) {
            videoWidth = 640;
            videoHeight = 480;
        }
        if (devices instanceof XR872Devices) {
            videoWidth = 1920;
            videoHeight = 1080;
        }
        final String picFileName = Constants.generatePicName(Constants.getPhotoPath(this));
        ijkVideoView.capture(picFileName, videoWidth, videoHeight, 90, null, new IjkVideoView.OnCompressBitmapCallback() {
            @Override
            public void onCompressFinish(boolean success) {
                // 50 ms after compression finishes, the photo button and MV timer text are enabled
                // and the file is added to the media store, whatever the success flag.
                ijkVideoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        controlBarTakePicture.setAlpha(1.f);
                        controlBarTakePicture.setEnabled(true);
                        mControlBarMVRecordTimeText.setEnabled(true);
                        MyMediaScannerConnection.scanFile(ControlActivity.this, new String[]{picFileName}, null, null);
                    }
                }, 50);
            }
        });
    }

    private void startCountRecordTime() {
        // Any running timer is disposed first, so a second start never leaves two timers writing
        // the texts.
        if (countRecordTimeTask != null && !countRecordTimeTask.isDisposed()) {
            countRecordTimeTask.dispose();
        }
        mControlBarRecordTimeText.setText("00:00");
        mControlBarMVRecordTimeText.setText("00:00");
        mControlBarRecordTimeText.setVisibility(View.VISIBLE);
        mControlBarMVRecordTimeText.setVisibility(View.VISIBLE);
        // interval emits 0 after the first second, so adding 1 shows 00:01 at one second and 01:05
        // at sixty-five seconds; the updates are observed on the main thread.
        countRecordTimeTask = Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                mControlBarRecordTimeText.setText(secondToTime(aLong + 1));
                mControlBarMVRecordTimeText.setText(secondToTime(aLong + 1));
            }
        });
    }

    /**
     * The timer is disposed and both texts are hidden, but their last value is left in place until
     * the next start resets it.
     */
    private void stopCountRecordTime() {
        if (countRecordTimeTask != null && !countRecordTimeTask.isDisposed()) {
            countRecordTimeTask.dispose();
        }
        mControlBarRecordTimeText.setVisibility(View.INVISIBLE);
        mControlBarMVRecordTimeText.setVisibility(View.INVISIBLE);
    }

    private void showTakeoffPopupWindows() {
        if (confirmationPopupWindows == null) {
            confirmationPopupWindows = new FlightCommandConfirmationPopupWindows(this);
        }
        //同一命令正在显示时再次点击就隐藏
        if (confirmationPopupWindows.isShowing() && confirmationPopupWindows.getCmdType() == FlightCommandConfirmationPopupWindows.CMD_TAKEOFF) {
            confirmationPopupWindows.dismiss();
            return;
        }
        confirmationPopupWindows.setCommandType(FlightCommandConfirmationPopupWindows.CMD_TAKEOFF);
        confirmationPopupWindows.setConfirmCallback(new FlightCommandConfirmationPopupWindows.OnConfirmCallback() {
            @Override
            public void onConfirm() {
                if (devices != null) {
                    controlBarTakeoff.setBackgroundResource(R.drawable.control_bar_takeoff_pressed);
                    // The drone is unlocked first and told to take off 1200 ms later; the button
                    // shows its pressed background until 3000 ms.
                    rxTxProtocol.setUnlocked(true);
                    controlBarTakeoff.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rxTxProtocol.setTakeOff(true);
                        }
                    }, 1200);
                    controlBarTakeoff.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            controlBarTakeoff.setBackgroundResource(R.drawable.control_bar_takeoff);
                        }
                    }, 3000);
                }
            }
        });
        // The popup is shown only if it is closed, because showAtLocation on an open popup would
        // fail.
        if (!confirmationPopupWindows.isShowing()) {
            confirmationPopupWindows.showAtLocation(controlBarTakeoff, Gravity.CENTER, 0, 0);
        }
    }

    private void showLandingPopupWindows() {
        if (confirmationPopupWindows == null) {
            confirmationPopupWindows = new FlightCommandConfirmationPopupWindows(this);
        }
        //同一命令正在显示时再次点击就隐藏
        if (confirmationPopupWindows.isShowing() && confirmationPopupWindows.getCmdType() == FlightCommandConfirmationPopupWindows.CMD_LANDING) {
            confirmationPopupWindows.dismiss();
            return;
        }
        confirmationPopupWindows.setCommandType(FlightCommandConfirmationPopupWindows.CMD_LANDING);
        confirmationPopupWindows.setConfirmCallback(new FlightCommandConfirmationPopupWindows.OnConfirmCallback() {
            @Override
            public void onConfirm() {
                if (devices != null) {
                    rxTxProtocol.setLanding(true);
                }
            }
        });
        // The landing prompt is anchored on the takeoff button, like the takeoff and calibration
        // prompts.
        if (!confirmationPopupWindows.isShowing()) {
            confirmationPopupWindows.showAtLocation(controlBarTakeoff, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Toggles the calibration prompt: a press while it is open closes it, and otherwise confirming
     * sets the protocol's calibration flag when a device exists.
     */
    public void showCalibraDialog() {
        if (calibrationPopupWindows == null) {
            calibrationPopupWindows = new CalibrationConfirmationPopupWindows(this);
        }
        //弹窗正在显示时再次点击就隐藏
        if (calibrationPopupWindows.isShowing()) {
            calibrationPopupWindows.dismiss();
            return;
        }
        calibrationPopupWindows.setConfirmCallback(new CalibrationConfirmationPopupWindows.OnConfirmCallback() {
            @Override
            public void onConfirm() {
                if (devices != null) {
                    rxTxProtocol.setCalibration(true);
                }
            }
        });
        if (!calibrationPopupWindows.isShowing()) {
            calibrationPopupWindows.showAtLocation(controlBarTakeoff, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Stopping ends the encoder, the timer and the background music and tells the device to stop.
     * Starting needs a playing stream, otherwise both toggles are unchecked and nothing else
     * happens.
     */
    private void toggleRecord(boolean isStart, final boolean withBgm) {
        if (!isStart) {
            ijkVideoView.stopRecord();
            stopCountRecordTime();
            BGMPicker.stopBGMPlaying(this);
            if (devices != null) {
                devices.getCMDCommunicator().remoteStopRecord(false, 5, null);
            }
        } else {
            if (!ijkVideoView.isPlaying()) {
                controlBarRecordVideo.setChecked(false);
                controlBarMvRecordVideo.setChecked(false);
                return;
            }
            // A failure to play music only shows a toast. Recording still starts, and withBgm
            // stays true for the merge in finishRecord.
            if (withBgm && !BGMPicker.playBGM(this)) {
                Toast.makeText(this, getString(R.string.play_error_please_reset_bgm), Toast.LENGTH_SHORT).show();
            }
            if (devices != null) {
                devices.getCMDCommunicator().remoteStartRecord(false, 5, null);
            }
            startCountRecordTime();
            int videoWidth = 1920;
            int videoHeight = 1080;
            // The size defaults to 1920x1080 until the stream reports a width. MR100 with app_flag
            // byte 1 equal to 1, and any XR872, force 1920x1080.
            if (ijkVideoView.getmVideoWidth() > 0) {
                videoWidth = ijkVideoView.getmVideoWidth();
                videoHeight = ijkVideoView.getmVideoHeight();
            }
            // MR100 设备 app_flag[1] 为 1 时按 1080P 录制
            if (devices != null && devices.getCMDCommunicator() instanceof MR100CMDCommunicator) {
                byte[] appFlag = ((MR100CMDCommunicator) devices.getCMDCommunicator()).app_flag;
                if (appFlag != null && appFlag.length >= 2) {
                    if (appFlag[1] == 1) {
                        videoWidth = 1920;
                        videoHeight = 1080;
                    }
                }
            }
            if (devices instanceof XR872Devices) {
                videoWidth = 1920;
                videoHeight = 1080;
            }
            int videoBitrate;
            int videoFramerate;
            // Heights up to 720 use 3 * 1024 * 1024 = 3,145,728 at 25 fps, and larger heights 7 *
            // 1024 * 1024 = 7,340,032 at 30 fps; a 640x480 stream takes the first pair.
            if (videoHeight <= 720) {
                videoBitrate = 3 * 1024 * 1024;
                videoFramerate = 25;
            } else {
                videoBitrate = 7 * 1024 * 1024;
                videoFramerate = 30;
            }
            String videoFileName = Constants.generateVideoName(Constants.getVideoPath(this));
            ijkVideoView.startRecord(videoWidth, videoHeight, videoBitrate, videoFramerate, videoFileName, new EncodeBitmapAndMux2Mp4.EncodeStatusCallback() {
                @Override
                public void onEncoderErro(String message) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Encoder errors uncheck both toggles in code, which skips their
                            // handlers, and show a failure toast.
                            controlBarRecordVideo.setChecked(false);
                            controlBarMvRecordVideo.setChecked(false);
                            Toast.makeText(ControlActivity.this, getString(R.string.record_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onEncodingProcessNotFinishErro() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            controlBarRecordVideo.setChecked(false);
                            controlBarMvRecordVideo.setChecked(false);
                        }
                    });
                }

                @Override
                public void onFinish() {
                    finishRecord(videoFileName, withBgm);
                }
            });
        }
    }

    /**
     * Name of the last finished recording, set by finishRecord.
     */
    private String videoFileName;
    
    private void finishRecord(final String videoFileName, boolean withBgm) {
        // Without music, the file is only added to the media store. With music, a merged copy is
        // written beside it and then replaces it.
        this.videoFileName = videoFileName;
        if (!withBgm) {
            // 将录制完成的视频插入到媒体库中
            MyMediaScannerConnection.scanFile(ControlActivity.this, new String[]{videoFileName}, null, null);
            return;
        }
        // 为视频合成背景音乐
        int suffixIndex = videoFileName.lastIndexOf(".");
        // The suffix goes before the last dot, for example /x/v.mp4 becomes /x/v_bgm.mp4.
        final String coverbgmVideoOutputPath = videoFileName.substring(0, suffixIndex) + "_bgm" + videoFileName.substring(suffixIndex);
        BGMPicker.coverVideoBGM(getApplication(), videoFileName, coverbgmVideoOutputPath, new BGMPicker.CoverBGMCallback() {
            @Override
            public void onResult(boolean success, String msg) {
                // On success the original is deleted and the merged file is renamed to the
                // original name. On failure or cancel the merged file is deleted, and in every
                // case the original path is scanned.
                if (success) {
                    File videoFile = new File(videoFileName);
                    videoFile.delete();
                    new File(coverbgmVideoOutputPath).renameTo(videoFile);
                } else {
                    new File(coverbgmVideoOutputPath).delete();
                }
                MyMediaScannerConnection.scanFile(getApplicationContext(), new String[]{videoFileName}, null, null);
            }

            @Override
            public void onCancel() {
                new File(coverbgmVideoOutputPath).delete();
                MyMediaScannerConnection.scanFile(getApplication(), new String[]{videoFileName}, null, null);
            }
        });
    }

    /**
     * Formats seconds as mm:ss with no hours: 75 gives 01:15, and 3725 gives 62:05, since minutes
     * grow past 59.
     */
    private static String secondToTime(long second) {
        StringBuilder stringBuilder = new StringBuilder();
        long minute = second / 60;
        second %= 60;
        if (minute < 10) {
            stringBuilder.append("0");
        }
        stringBuilder.append(minute).append(":");
        if (second < 10) {
            stringBuilder.append("0");
        }
        stringBuilder.append(second);
        return stringBuilder.toString();
    }

    /**
     * Converts dp to pixels with rounding half up: 3 dp at density 2.75 gives 8.25 + 0.5 = 8.75,
     * which truncates to 8.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
