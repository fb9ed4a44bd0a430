*start.sc_start|はじめから
ストアのゲームです。[p]
[returntitle]
